import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns the text source of /IceCream.rsg (src/main/rsg/IceCream.txt, whose first comments
 * describe the line format) into the binary file that Component.findResource reads.
 * Usage: java src/build/RsgWriter.java SOURCE.txt OUTPUT.rsg
 */
public class RsgWriter
{
    private static final List<String> CHILD_TYPES = List.of("label", "text", "image");

    private final Map<String, Long> names = new HashMap<>();
    private final TreeMap<Integer, String> strings = new TreeMap<>();
    private final Map<String, ByteArrayOutputStream> layouts = new LinkedHashMap<>();
    private final Map<String, Integer> childCounts = new HashMap<>();
    private String layout;
    private String rest;

    public static void main(String[] args) throws IOException
    {
        List<String> lines = Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8);
        RsgWriter writer = new RsgWriter();
        for (int i = 0; i < lines.size(); i++)
        {
            int first = i;
            String line = lines.get(i).trim();
            // Lines that start with + go on the text of the line above, after a line break.
            while (i + 1 < lines.size() && lines.get(i + 1).trim().matches("\\+(\\s.*)?"))
                line += "\\n" + lines.get(++i).trim().substring(1).trim();
            try
            {
                writer.parseLine(line);
            }
            catch (RuntimeException e)
            {
                System.err.println(args[0] + ":" + (first + 1) + ": " + e.getMessage());
                System.exit(1);
            }
        }
        Path out = Path.of(args[1]).toAbsolutePath();
        Files.createDirectories(out.getParent());
        Files.write(out, writer.build());
    }

    private void parseLine(String line) throws IOException
    {
        if (line.isEmpty() || line.startsWith("#"))
            return;
        rest = line;
        String kind = word();
        if (kind.equals("define"))
            names.put(word(), number(word()));
        else if (kind.equals("string"))
        {
            int id = (int) number(word());
            if (null != strings.put(id, text()))
                throw new IllegalArgumentException("string " + id + " is defined twice");
        }
        else if (kind.equals("layout"))
        {
            layout = word();
            if (!layout.matches("[!-~]+") || layout.equals("StringTable")
                    || layouts.containsKey(layout))
                throw new IllegalArgumentException("bad or repeated layout name " + layout);
            layouts.put(layout, new ByteArrayOutputStream());
            DataOutputStream data = new DataOutputStream(layouts.get(layout));
            data.writeInt((int) number(word()));
            data.writeInt(0); // the child count, filled in by build
            writeBox(data);
        }
        else if (CHILD_TYPES.contains(kind))
        {
            if (null == layout)
                throw new IllegalArgumentException(kind + " before any layout line");
            DataOutputStream data = new DataOutputStream(layouts.get(layout));
            for (int i = 0; i < 4; i++)
                data.writeInt((int) number(word())); // tag, flags, text colour, background colour
            data.writeByte(CHILD_TYPES.indexOf(kind));
            writeBox(data);
            data.writeUTF(text());
            childCounts.merge(layout, 1, Integer::sum);
        }
        else
            throw new IllegalArgumentException("unknown line kind '" + kind + "'");
        if (!rest.isEmpty())
            throw new IllegalArgumentException("unexpected text at the end: " + rest);
    }

    /** x, y, width and height, one unsigned byte each. */
    private void writeBox(DataOutputStream data) throws IOException
    {
        for (int i = 0; i < 4; i++)
        {
            long value = number(word());
            if (value < 0 || value > 255)
                throw new IllegalArgumentException("position or size " + value + " not in 0-255");
            data.writeByte((int) value);
        }
    }

    private String word()
    {
        if (rest.isEmpty())
            throw new IllegalArgumentException("the line is too short");
        String[] parts = rest.split("\\s+", 2);
        rest = (parts.length > 1) ? parts[1] : "";
        return parts[0];
    }

    /** A decimal or 0x number, a defined name, or several of these joined by '|'. */
    private long number(String word)
    {
        long value = 0;
        for (String part : word.split("\\|"))
        {
            if (!names.containsKey(part) && !part.matches("-?(0[xX][0-9a-fA-F]+|[0-9]+)"))
                throw new IllegalArgumentException("'" + part + "' is no number or defined name");
            value |= names.containsKey(part) ? names.get(part) : Long.decode(part);
        }
        return value;
    }

    /** The rest of the line: \n is a line break, \\ a backslash; quotes keep outer spaces. */
    private String text()
    {
        String text = rest;
        rest = "";
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\""))
            text = text.substring(1, text.length() - 1);
        text = text.replace("\\\\", "\u0000").replace("\\n", "\n");
        if (text.indexOf('\\') >= 0)
            throw new IllegalArgumentException("unknown escape in " + text);
        return text.replace('\u0000', '\\');
    }

    private byte[] build() throws IOException
    {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        ByteArrayOutputStream tableBytes = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(tableBytes);
        table.writeInt(strings.size());
        for (Map.Entry<Integer, String> string : strings.entrySet())
        {
            table.writeInt(string.getKey());
            table.writeUTF(string.getValue());
        }
        entries.put("StringTable", tableBytes.toByteArray());
        for (Map.Entry<String, ByteArrayOutputStream> entry : layouts.entrySet())
        {
            byte[] data = entry.getValue().toByteArray();
            int count = childCounts.getOrDefault(entry.getKey(), 0);
            for (int i = 0; i < 4; i++)
                data[4 + i] = (byte) (count >>> (24 - 8 * i));
            entries.put(entry.getKey(), data);
        }

        // The 36-byte header, one directory entry of 6 + name length bytes each and the 6-byte
        // end entry come first; offsets count from the start of the file.
        int offset = 36 + 6;
        for (String name : entries.keySet())
            offset += 6 + name.length();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[32]);
        out.writeInt(0x10000000);
        for (Map.Entry<String, byte[]> entry : entries.entrySet())
        {
            out.writeUTF(entry.getKey());
            out.writeInt(offset);
            offset += entry.getValue().length;
        }
        out.writeUTF("");
        out.writeInt(0);
        for (byte[] data : entries.values())
            out.write(data);
        return bytes.toByteArray();
    }
}
