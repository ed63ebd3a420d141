/*
 * Builds a tree of on-screen widgets (plain labels, wrapped and scrollable text areas, and images)
 * and routes painting, focus and events through it. Widgets are built directly or from a binary
 * layout resource, and attach to a parent or to the static root list; paintAll then draws each
 * root and its children in order, each clipped to its own box. Events enter through dispatchEvent
 * at the focused widget, and a container may pass them on to an active child chosen by show or
 * navigate; activating a pressable label sends event 265 with its tag to the parent. The same
 * class also loads an integer-keyed string table from a resource and finds entries by binary
 * search.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Component
{
	/**
	 * Widgets with a null parent, painted in insertion order by paintAll, so later entries draw
	 * over earlier ones.
	 */
	public static Vector rootWidgets=new Vector();
	private static Component focused;
	/**
	 * Widgets that lost focus to setFocused, most recent on top; releaseFocus pops from here to
	 * restore the previous holder.
	 */
	private static Stack focusStack=new Stack();
	public static int defaultColor=0xffffff;
	public Component parent;
	public int tag;
	public int x, y, width, height;
	public int flags;
	public Vector children=new Vector();
	private Image image=null;
	public String text=null;
	public Font font=null;
	/**
	 * A background of 0xff00ff makes paintSelf skip the fill, so the widget draws over whatever
	 * lies beneath it.
	 */
	public int textColor, backgroundColor=0xff00ff, focusedTextColor;
	/**
	 * Start and length pairs for each wrapped line, as written by wrapText, followed by a pair
	 * holding the widest line width and 0.
	 */
	public int lineOffsets[];
	/**
	 * For images these are pixel offsets subtracted from the draw position; for text, anchorX is
	 * the line capacity and anchorY is the number of wrapped lines.
	 */
	public int anchorX, anchorY=0;
	private Component activeChild=null;
	private Component defaultChild=null;
	/**
	 * When this is not -1, event 517 on a container is turned into event 265 that carries this
	 * value.
	 */
	public int linkedKey=-1;
	private boolean pressed;
	public boolean visible=false;
	/**
	 * Scroll state for text areas; a scrollSpeed of exactly 2 marks automatic scrolling, which
	 * event 514 leaves running.
	 */
	private int contentHeight, scrollY, scrollSpeed;
	private int stringCount;
	private int stringKeys[];
	private String stringValues[];
	/**
	 * Resets scrolling so that contentHeight equals the box height (nothing to scroll), then
	 * registers the widget with its parent, or with the root list when parent is null.
	 */
	public final void attachTo(Component newParent,int newTag,int newX,int newY,int newWidth,int newHeight,int newFlags)
	{
			parent=newParent; tag=newTag;
			x=newX; y=newY;
			width=newWidth; height=newHeight;
			flags=newFlags;
			scrollY=0;
			contentHeight=height;
			scrollSpeed=0;
			if(null==parent) rootWidgets.addElement(this);
			else parent.addChild(this);
	}
	public Component(){
	}
	/**
	 * When the image is smaller than the box, the box shrinks to the image and is centred in the
	 * old box. For example, a box 100 wide holding a 60-wide image moves x right by 20 and sets
	 * width to 60. Flag 0x8000 falls inside navigate's 0xd000 mask, so images never become the
	 * active child.
	 */
	private Component(Component parent, int tag, int x, int y, int width, int height, int flags,Image theImage,int imageAnchorX,int imageAnchorY)
	{
			image=theImage; anchorX=imageAnchorX; anchorY=imageAnchorY;
			if (null != image)
			{
				if (image.getWidth() < width)
				{
					x += (width - image.getWidth()) >> 1;
					width = image.getWidth();
				}
				if (image.getHeight() < height)
				{
					y += (height - image.getHeight()) >> 1;
					height = image.getHeight();
				}
			}
			attachTo(parent, tag, x, y, width, height, flags | 0x8000);
			visible=true;
	}
	/**
	 * Flag 0x800 selects a bold large font and 20-pixel lines; otherwise a medium font with
	 * 18-pixel lines is used. Without flag 4 the line capacity is fixed by the box height: a
	 * height of 60 without 0x800 gives 3 lines, and the array gets 8 ints so the trailing width
	 * pair fits.
	 */
	public Component(Component parent, int tag, int x, int y, int width, int height, int flags, int textColor, int backgroundColor, String text) // text area
	{
			this.textColor=textColor; this.backgroundColor=backgroundColor;
			font = Font.getFont(Font.FACE_SYSTEM, ((0 != (0x800 & flags)) ? Font.STYLE_BOLD : Font.STYLE_PLAIN), (0 != (0x800 & flags)) ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
			if (0 == (4 & flags))
			{
				anchorX = height / ((0 != (0x800 & flags)) ? 20 : 18);
				if (anchorX<=0) anchorX=1;
				lineOffsets = new int[2 + (anchorX << 1)];
			}
			else
			{
				lineOffsets = null;
			}
			this.width = width;
			this.flags = flags;
			attachTo(parent, tag, x, y, width, height, flags | 0x8000);
			setText(text);
			visible=true;
	}
	/**
	 * Flag 0x100 makes the label pressable and stops setText from wrapping it. Because anchorY
	 * stays 0, paintSelf draws the text as a single line.
	 */
	private Component(Component parent, int tag, int x, int y, int width, int height, int flags, int textColor, int backgroundColor, int focusedTextColor, String text) // labels
	{
			this.text=text;
			this.textColor=textColor; this.backgroundColor=backgroundColor;
			this.focusedTextColor=focusedTextColor;
			pressed = false;
			font = Font.getFont(Font.FACE_SYSTEM, ((0 != (0x800 & flags))?Font.STYLE_BOLD:Font.STYLE_PLAIN), Font.SIZE_MEDIUM);
			attachTo(parent, tag, x, y, width, height, flags | 0x100);
			visible=true;
	}
	/**
	 * Each child's dispose calls removeChild on this widget, so firstElement moves on and the loop
	 * ends when the list is empty. Setting children to null afterwards also makes paint skip the
	 * widget.
	 */
	public final void dispose()
	{
		image=null;
		text=null;
		lineOffsets = null;
		// Removing the widget from the stack keeps releaseFocus from handing focus back to it.
		focusStack.removeElement(this);
		while (null != children && !children.isEmpty())
		{
			((Component) children.firstElement()).dispose();
		}
		children=null;
		if (null == parent)
		{
			rootWidgets.removeElement(this);
		}
		else if (parent != null)
		{
			parent.removeChild(this);
		}
		parent=null;
		font=null;
		GameCanvas.removeListener(this);
	}
	public final void addChild(Component newChild)
	{
		children.addElement(newChild);
	}

	public final boolean removeChild(Component oldChild)
	{
		return children.removeElement(oldChild);
	}
	/**
	 * The usable width loses 7 pixels for the scrollbar strip (flag 8) and 1 pixel for the drop
	 * shadow (flag 0x80).
	 */
	public void setText(String text)
	{
		int width = this.width;
		if (8 == (8 & flags))
			width -= 7;
		if(0x80==(0x80&flags)) --width;
		this.text = text;
		if (null != this.text && 0x100 != (0x100 & flags))
		{
			// With flag 4, a first pass with null offsets counts the lines, the array is sized to
			// fit, and a second pass fills it. For example, 10 lines at 18 pixels give a
			// contentHeight of 182; in a box 100 high, scrollSpeed 2 starts automatic scrolling. A
			// scrollY of minus half the height makes the text start halfway down the box.
			if (4 == (4 & flags))
			{
				anchorX = wrapText(font, this.text, null, width, Short.MAX_VALUE, false);
				if(anchorX<=0) anchorX=1;
				lineOffsets = new int[2 + (anchorX << 1)];
				anchorY = wrapText(font, this.text, lineOffsets, width, anchorX, false);
				contentHeight = 2 + (((0 != (0x800 & flags)) ? 20 : 18) * anchorY);
				if (contentHeight < height)
					contentHeight = height;
				else
					scrollSpeed = 2;
				GameCanvas.removeListener(this);
				GameCanvas.addDelayedListener(this, 125);
				scrollY = height / -2;
			}
			else
			{
				// Without flag 4 the fixed capacity in anchorX caps the number of lines, and any
				// text past it is not drawn.
				anchorY = wrapText(font, this.text, lineOffsets, width, anchorX, false);
			}
		}
		else
		{
			anchorY = 0;
		}
	}
	public static final void paintAll(Graphics g){
	    // A RuntimeException from any widget ends this pass quietly instead of reaching the
	    // caller.
	    try{
	    	int count=rootWidgets.size();
	    	for(int i=0; i<count; ++i) ((Component)rootWidgets.elementAt(i)).paint(g);
	    }catch(RuntimeException re){
	    }
	}
	public void paint(Graphics g)
	{
		// Flag 0x1000 hides the widget and its subtree; a null children list marks a disposed
		// widget.
		if (0 != (flags & 0x1000) || null==children || !visible) return;
		// setClip replaces the clip rather than narrowing it, so each child is clipped only to its
		// own box when it paints.
		g.setClip(x,y,width,height);
		paintSelf(g);
		if(null==children) return;
		try{
			for(int i=0, count=children.size(); i<count; ++i)
			{
				((Component)children.elementAt(i)).paint(g);
			}
		}catch(RuntimeException re){
		}
	}
	public void paintSelf(Graphics g)
	{
		if(!visible) return;
		if (null != image)
		{
			g.drawImage(image, x - anchorX, y - anchorY, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int bgc = backgroundColor;
		int tc;
		// The focused colour is used only when the widget is pressable (0x100) and currently
		// marked focused (0x2000).
		if (0x2100 == (flags & 0x2100))
			tc = focusedTextColor;
		else
			tc = textColor;
		if (0xff00ff != bgc)
		{
			// Masking with 0xfefefe clears the low bit of each byte so the shift cannot carry into
			// the next channel; 0x80ff40 becomes 0x407f20.
			if (0 != (flags & 0x4000))
			{
				// darken to half brightness
				bgc=(bgc & 0xfefefe) >> 1;
			}
			g.setColor(bgc);
			g.fillRect(x, y, width, height);
			// Containers (flag 0x200) draw only their background; their content is drawn by their
			// children.
			if (0x200 == (flags & 0x200)) return;
		}
		g.setFont(font);
		// the scrollbar strip is excluded from the text area while drawing
		if (8 == (8 & flags))
			width -= 7;
		if (null != text && null!=font){
		if (0 != anchorY)
		{
			int anchor = Graphics.HCENTER;
			int localX=x;
			// Flag 1 right-aligns the text, flag 2 left-aligns it with a 2-pixel inset, and the
			// default is centred.
			if (0 != (1 & flags))
			{
				anchor = Graphics.RIGHT;
				localX += width - ((0x80 == (0x80 & flags)) ? 1 : 0);
			}
			else if (0 != (2 & flags))
			{
				anchor = Graphics.LEFT;
				localX+=2;
			}
			else{
				localX += width / 2;
			}
			// Text that fits is centred vertically; for example, 2 lines of 18 in a box 60 high
			// start 12 pixels down. Taller text is shifted up by scrollY.
			int localY = (contentHeight <= height)
				? (y + ((height - (anchorY * ((0 != (0x800 & flags)) ? 20 : 18))) / 2))
				: y - scrollY;
			--localY;
			for (int i = 0; i < anchorY; i++)
			{
				// Empty lines, and lines lying wholly outside the box, are skipped.
				if ((lineOffsets[(i << 1) + 1] > 0) && localY + font.getHeight() >= y && localY < y + height)
				{
					// The shadow is drawn first, in black and one pixel down and right, so the
					// coloured text lands on top.
					if (0x80 == (0x80 & flags))
					{
						g.setColor(0);
						g.drawSubstring(text, lineOffsets[i << 1], lineOffsets[(i << 1) + 1], localX + 1, localY + 1, anchor | Graphics.TOP);
					}
					g.setColor(tc);
					g.drawSubstring(text, lineOffsets[i << 1], lineOffsets[(i << 1) + 1], localX, localY, anchor | Graphics.TOP);
				}
				localY += ((0 != (0x800 & flags)) ? 20 : 18);
			}
		}
		else
		{
			// Single-line labels start 5 pixels in and are centred vertically on one line height.
			int localY = y + (height - ((0 != (0x800 & flags)) ? 20 : 18)) / 2;
			if (0x80 == (0x80 & flags))
			{
				g.setColor(0);
				g.drawString(text, x + 5 + 1, localY + 1, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(tc);
			g.drawString(text, x + 5, localY, Graphics.TOP | Graphics.LEFT);
		}
		}
		// The scrollbar sits in the 7-pixel strip just right of the narrowed text width.
		if (8 == (8 & flags))
		{
			g.setColor(textColor);
			drawScrollbar(g, x + width, y, height, scrollY, contentHeight);
			width += 7;
		}
	}
	public final void repaint()
	{
		IceCream.canvas.repaint(x, y, width, height);
	}
	/**
	 * Returns 1 when the event is consumed and 0 otherwise. On containers (0x200), flags 1 and 2
	 * enable vertical and horizontal navigation rather than text alignment, and the default child
	 * sees events 513 and 514 before anything else. Events that are not handled go to the active
	 * child; with no active child they fall through to the switch below.
	 */
	public int handleEvent(int type,int param,int param2)
	{
		int returnValue;
		if(0x200==(flags&0x200)&&(type==513||type==514||type==515||type==517||type==518)){
			if(!visible) return 1;
			if(null!=defaultChild && (type==513||type==514)){
				returnValue=defaultChild.handleEvent(type,param,param2);
				if(0!=returnValue) return 1;
			}
			if(type==513)
			{
				if (0 != (1 & flags))
				{
					if (param == Canvas.UP || param2 == '2')
					{ navigate(0,-1); return 1; }
					if (param == Canvas.DOWN || param2 == '8')
					{ navigate(0,1); return 1; }
				}
				if (0 != (2 & flags))
				{
					if (param == Canvas.LEFT || param2 == '4')
					{ navigate(-1,0); return 1; }
					if (param == Canvas.RIGHT || param2 == '6')
					{ navigate(1,0); return 1; }
				}
			}
			else if(type==517&&-1!=linkedKey){
				// This re-enters the same method, so an overriding handleEvent receives the 265
				// event.
				return handleEvent(265,linkedKey,0);
			}
			if(null!=activeChild)
			{
				return activeChild.handleEvent(type,param,param2);
			}
		}
		switch(type){
			// Event 256 sets 0x4000 (a dimmed background) and 0x8000 (kept out of navigation);
			// event 257 clears both. A param of 0 also requests a repaint.
			case 256:
				flags|=0xc000;
				if(0==param) repaint();
				return 1;
			case 257:
				flags&=(~0xc000);
				if(0==param) repaint();
				return 1;
			// The flag changes only on a real transition, and the active child receives the same
			// event, so focus marking follows into nested containers.
			case 258:
				if(0==(flags&0x2000)){
					flags|=0x2000;
					if(null!=activeChild) activeChild.handleEvent(type,param,param2);
					repaint();
				}
				return 1;
			case 259:
			    pressed=false;
				if(0!=(flags&0x2000)){
					flags&=(~0x2000);
					if(null!=activeChild) activeChild.handleEvent(type,param,param2);
					repaint();
				}
				return 1;
			case 263:
				pressed=false;
				return 1;
			// Text taller than its box scrolls by one line height up or down, and event 516 is
			// applied at once for the first step. Visible pressable widgets record a press on FIRE
			// or '5'.
			case 513:
				if(contentHeight>height){
				if(param==Canvas.UP || param2=='2'){
					scrollSpeed=-((0 != (0x800 & flags)) ? 20 : 18);
					handleEvent(516,0,0);
					return 1;
				}
				else
				if(param==Canvas.DOWN || param2=='8')
				{
					scrollSpeed=((0 != (0x800 & flags)) ? 20 : 18);
					handleEvent(516,0,0);
					return 1;
				}
				}
				if(visible && 0!=(flags&0x100)&&(param==Canvas.FIRE||param2=='5')){
					pressed=true;
					return 1;
				}
				return 0;
			case 514:
				// Manual scrolling stops here, but the automatic speed 2 is kept. A recorded press
				// breaks out of the switch to the activation code below.
				if(2!=scrollSpeed) scrollSpeed=0;
				if(visible && pressed) break;
				return 0;
			// Steps the scroll and clamps it. For example, with contentHeight 182, height 100 and
			// scrollY 81, a step of 2 gives 83; since 183 is more than 182, scrollY is set to 82
			// and scrolling stops. The lower clamp applies only when moving up, so the negative
			// start set by setText survives automatic scrolling downward.
			case 516:
				if (scrollSpeed != 0)
				{
					scrollY += scrollSpeed;
					if (scrollY < 0 && scrollSpeed < 0)
					{
						scrollY = 0;
						scrollSpeed = 0;
					}
					if (scrollY + height > contentHeight)
					{
						scrollY = contentHeight - height;
						scrollSpeed = 0;
					}
					this.repaint();
				}
				return 0;
			case 518:
				// Event 518 activates the widget without a prior press.
				break;
			default:
				return 0;
		}
		// Activation tells the parent through event 265, carrying this widget's tag.
		if (visible && 0 != (flags & 0x100))
		{
		    pressed=false;
			if(null!=parent){
				parent.handleEvent(265,tag,pressed?1:0);
			}
			return 1;
		}
		return 0;
	}
	/**
	 * The old holder is removed and then pushed, so it appears in the stack only once and sits on
	 * top. newFocus must not be null, since it receives event 258. Returns the previous holder.
	 */
	public static final Component setFocused(Component newFocus)
	{
		if (newFocus == focused)
			return focused;
		if (null != focused)
		{
			focusStack.removeElement(focused);
			focusStack.push(focused);
			focused.handleEvent(259, 0, 0);
		}
		Component oldFocus = focused;
		focused = newFocus;
		focused.handleEvent(258, 0, 0);
		return oldFocus;
	}
	public static final void releaseFocus(Component requester)
	{
		// Only the current holder can release focus; calls from any other widget are ignored.
		if (requester != focused)
			return;
		focused.handleEvent(259, 0, 0);
		if (focusStack.empty())
		{
			focused = null;
		}
		else
		{
			focused = (Component) focusStack.pop();
			focused.handleEvent(258, 0, 0);
		}
	}
	public static final int dispatchEvent(Component target, int eventType, int param, int param2)
	{
		try{
			// A null target means the focused widget; with no focus the event is dropped and 0 is
			// returned.
			if (null == target && null != focused)
				target = focused;
			if (null == target)
				return 0;
			return target.handleEvent(eventType, param, param2);
		}catch (RuntimeException rte){
			return 0;
		}
	}
	/**
	 * The resource begins with 32 skipped bytes and an int marker, followed by directory entries
	 * (a UTF name and an int absolute offset) that end with an empty name. On a match the stream
	 * is returned positioned at the data, and the caller must close it.
	 */
	public final DataInputStream findResource(String resourceFile,String id)
	{
		InputStream is = resourceFile.getClass().getResourceAsStream(resourceFile);
		if (null == is) return null;
		DataInputStream dis = new DataInputStream(is);
		int l;
		String s;
		try{
			dis.skipBytes(32);
			// if header doesn't match what we hope
			if(0x10000000!=dis.readInt()){ dis.close(); return null; }
			long currentSize=36;
			do{
				s=dis.readUTF();
				l=dis.readInt();
				// Each entry takes 2 length bytes, the name and 4 offset bytes. This count is
				// exact only when every character of the name encodes to one byte. For example,
				// after the 36 header bytes, an entry named "menu" brings the total to 46, and an
				// offset of 120 skips 74 more bytes.
				currentSize+=6+s.length();
				if(0==id.compareTo(s)){
					//skip over bytes to the start of your data
					dis.skipBytes((int)(l-currentSize));
					return dis;
				}
			}while(0!=s.length());
			dis.close();
		}catch(IOException ioe){
			try{ dis.close(); }catch(IOException e){}
			return null;
		}
		return null;
	}
	/**
	 * Creates a holder for the string table only; it is not added to the root list.
	 */
	public Component(String resourceFile,String resourceType){
		loadStrings(resourceFile,resourceType);
		this.parent=null;
	}
	private void loadStrings(String resourceFile,String resourceType){
		int l;
		DataInputStream dis;
		if(null!=(dis=findResource(resourceFile,resourceType))){
			try{
				l=dis.readInt();
				IceCream.canvas.progressMax = l;
				// A count of 1000 or more is treated as invalid and leaves an empty table.
				if(l<1000){
					stringCount=l;
					stringValues=new String[stringCount];
					stringKeys=new int[stringCount];
					for(int i=0; i<stringCount; ++i){
						stringKeys[i]=dis.readInt();
						stringValues[i]=dis.readUTF();
						IceCream.canvas.stepProgress();
						if(null==stringValues[i]){
							stringCount=i; break;
						}
					}
				}else stringCount=0;
			}catch(IOException ioe){
				stringCount=0;
				stringKeys=null; stringValues=null;
				return;
			}finally{
				try{ dis.close(); }catch(IOException ioe){}
			}
		}else{
			stringCount=0;
			stringKeys=null; stringValues=null;
		}
		IceCream.canvas.progress = 0;
	}
	/**
	 * Needs stringKeys in ascending order. For keys 3, 7, 9 and 12, a search for 12 tests index 2
	 * (key 9), moves first to 3 with len 1, then finds index 3. An empty table returns null
	 * without touching the arrays.
	 */
	public final String lookupString(int intName){
		// binary search
		int half;
		int middle;
		int first=0,len=stringCount;
		while(len>0){
			half=len>>1;
			middle=first+half;
			if(intName==stringKeys[middle]) return stringValues[middle];
			else if(intName<stringKeys[middle]) len=half;
			else{
				first=middle+1;
				len=len-half-1;
			}
		}
		return null;
	}
	/**
	 * The old active child is told it lost focus (259) before the new one is told it gained it
	 * (258).
	 */
	private void setActiveChild(Component newActiveChild)
	{
		if (null != activeChild)
			activeChild.handleEvent(259, 0, 0);
		activeChild = newActiveChild;
		if (null != activeChild)
			activeChild.handleEvent(258, 0, 0);
	}
	/**
	 * With no active child, the first child with none of the bits 0x1000, 0x4000 or 0x8000 is
	 * taken. Otherwise the target point is the active child moved by one of its own widths or
	 * heights. For example, x 10 and width 40 moving right gives 50, and a child at x 60 lies
	 * ahead at distance 10 plus its vertical offset.
	 */
	private void navigate(int directionX, int directionY)
	{
		Component nearestChild;
		if (null == activeChild)
		{
			Enumeration en = children.elements();
			while (en.hasMoreElements())
			{
				Component f = (Component) en.nextElement();
				if (0 == (f.flags & 0xd000))
				{
					setActiveChild(f);
					return;
				}
			}
			return;
		}
		Component nextChild = activeChild;
		int nextCoordX = nextChild.x + (directionX * nextChild.width);
		int nextCoordY = nextChild.y + (directionY * nextChild.height);
		int nearDistance = 10000, nearDistanceMax = 0;
		if (0 != directionX)
		{
			nearDistanceMax = nextChild.width;
		}
		else if (0 != directionY)
		{
			nearDistanceMax = nextChild.height;
		}
		int bestTry = 0;
		nearestChild = null;
		for (bestTry=0; bestTry<3; ++bestTry){
			Enumeration en = children.elements();
			Component f;
			while (en.nextElement() != activeChild) ;
			for (; ; )
			{
				if (!en.hasMoreElements())
					en = children.elements();
				if ((f = (Component) en.nextElement()) == activeChild)
					break;
			    if(null==f) break;
				if (0 == (f.flags & 0xd000))
				{
					int distance = 0;
					boolean possibleNearest=false;
					if (0 != directionX)
					{
						// distance & over/under nextCoordY
						int fudgedDistanceX=f.x - nextCoordX;
						if( ((fudgedDistanceX<0&&directionX<0)||(fudgedDistanceX>0&&directionX>0)) ){
						    possibleNearest=true;
						}
						distance = Math.abs(fudgedDistanceX);
						if (bestTry < 2)
							distance += Math.abs(f.y - nextCoordY);
					}
					if (0 != directionY)
					{
						// distance & over/under nextCoordX
						int fudgedDistanceY = f.y - nextCoordY;
						if (((fudgedDistanceY < 0 && directionY < 0) || ((fudgedDistanceY > 0 && directionY > 0))))
						{
						    possibleNearest=true;
						}
						distance += Math.abs(fudgedDistanceY);
						if (bestTry < 2)
							distance += Math.abs(f.x - nextCoordX);
					}
					// A candidate wins if it is nearer than the shrinking limit (which starts at
					// the active child's size along the move), or if it lies in the move direction
					// and is nearer than the best so far.
					if (distance < nearDistanceMax || (possibleNearest && distance < nearDistance))
					{
						nearestChild = f;
						if (nearDistanceMax > distance)
							nearDistanceMax = distance;
						nearDistance = distance;
					}
				}
			}
			// nothing found: retry from the opposite screen edge, then without the distance limit
			opt: if (null==nearestChild){
				// Try 1 keeps the same limit but measures from the opposite screen edge, which
				// wraps the move around. Try 2 also removes the limit, and its distance ignores
				// the cross axis.
				if(0==bestTry){
					if (directionX > 0)
						nextCoordX = 0;
					else if (0 == directionX)
						nextCoordX = IceCream.canvas.getWidth() / 2;
					else
						nextCoordX = IceCream.canvas.getWidth();
					if (directionY > 0)
						nextCoordY = 0;
					else if (0 == directionY)
						nextCoordY = IceCream.canvas.getHeight() / 2;
					else
						nextCoordY = IceCream.canvas.getHeight();
				}else if(1==bestTry)
					nearDistanceMax = 10000;
				else break opt;
			}else break;
		}
		if (null!=nearestChild) setActiveChild(nearestChild);
	}
	/**
	 * Each child gets event 263 to clear a stale press. The first eligible child becomes active,
	 * and the last child with flag 4 becomes the default. activeChild is set directly; it receives
	 * 258 through this widget's own 258 handling in setFocused, provided this widget was not
	 * already marked focused.
	 */
	public final void show()
	{
		if (null == children)
			return;
		defaultChild = null;
		activeChild = null;
		Enumeration en = children.elements();
		while (en.hasMoreElements())
		{
			Component f = (Component) en.nextElement();
			f.handleEvent(263, 0, 0);
			if (null == activeChild && 0 == (f.flags & 0xd000))
				activeChild = f;
			if (4 == (4 & f.flags))
				defaultChild = f;
		}
		if (null == activeChild)
		{
			activeChild = defaultChild;
		}
		handleEvent(263, 0, 0);
		this.setFocused(this);
		visible = true;
		this.repaint();
	}
	/**
	 * The order matters: release the active child, send 264, hand focus back, then dispose the
	 * subtree. dispose does not clear the geometry, so the final repaint still covers the area
	 * that was vacated.
	 */
	public final void hide()
	{
		visible = false;
		if (null != activeChild)
		{
			activeChild.handleEvent(259, 0, 0);
			activeChild = null;
		}
		this.handleEvent(264, 0, 0);
		this.releaseFocus(this);
		this.dispose();
		System.gc();
		this.repaint();
	}
	public final Component findChild(int tag){
		Enumeration en=children.elements();
		while(en.hasMoreElements()){
			Component c=(Component)en.nextElement();
			if(c.tag==tag) return c;
		}
		return null;
	}
	/**
	 * Layout format: an int of flags (0x200 is always added, making this a container), an int
	 * child count, and four unsigned geometry bytes clamped to the canvas. Each child then has
	 * tag, flags, text colour and background ints, a type byte, four unsigned bytes and a UTF
	 * string. This constructor does not call attachTo, so the container joins no list, and it
	 * stays invisible until show.
	 */
	public Component(Component parent,String resourceFile,String resourceType, boolean setCanvasProgress){
		DataInputStream dis;
		int c,i;
		this.parent=parent; this.tag=1; this.activeChild=null;
		this.backgroundColor=0x000000;
		if(null!=(dis=findResource(resourceFile,resourceType))){
			try{
				flags=0x200|dis.readInt();
				c=dis.readInt();
				// Masking makes each byte 0 to 255, so a stored -1 becomes 255.
				x=0xff&dis.readByte();
				y=0xff&dis.readByte();
				width=0xff&dis.readByte();
				height=0xff&dis.readByte();
				if(width>IceCream.canvas.getWidth()) width=IceCream.canvas.getWidth();
				if(height>IceCream.canvas.getHeight()) height=IceCream.canvas.getHeight();
				if(setCanvasProgress){
					setCanvasProgress=true;
					// The progress bar gets one step for the header and one for each child.
					IceCream.canvas.progressMax=c+1;
					IceCream.canvas.stepProgress();
				}
				for(i=0;i<c;++i){
					int newtag;
					int newx, newy, newwidth, newheight;
					int newflags;
					byte type;
					int textColor,bgColor;

					newtag=dis.readInt();
					newflags=dis.readInt();
					textColor=dis.readInt();
					bgColor=dis.readInt();
					type=dis.readByte();
					newx=0xff&dis.readByte();
					newy=0xff&dis.readByte();
					newwidth=0xff&dis.readByte();
					newheight=0xff&dis.readByte();
					switch(type){
						case 0: // label
							String s=dis.readUTF();
							new Component(this, newtag,newx,newy,newwidth,newheight,newflags,textColor,bgColor,defaultColor,s);
							break;
						case 1: // text area
							new Component(this, newtag,newx,newy,newwidth,newheight,newflags,textColor,bgColor,dis.readUTF());
							break;
						case 2: // image
							// For images, the two colour fields are reused as the image anchor
							// offsets.
							new Component(this, newtag,newx,newy,newwidth,newheight,newflags,IceCream.loadImage(dis.readUTF()),textColor,bgColor);
							break;
					}
					if(setCanvasProgress){
						IceCream.canvas.stepProgress();
					}
				}
				dis.close();
			}catch(IOException ioe){
				try{ dis.close(); }catch(IOException e){}
				// On a read failure the container is left with zero size and no flags; any
				// children already built stay attached to it.
				flags=0; this.height=0; this.width=0; this.y=0; this.x=0; return;
			}
		}else{
			flags=0; this.height=0; this.width=0; this.y=0; this.x=0;
		}
		if(setCanvasProgress){
			IceCream.canvas.progress = 0;
		}
	}
	/**
	 * Returns the number of lines. A line ends at '\r' or '\n', or when the next character would
	 * pass width; in that case it backs up to just after the last space, unless the overflow
	 * character is itself a space and fillWidth is false. For example, with 10-pixel characters
	 * and width 30, "ab cd" gives lines [0,3) and [3,2) and a widest width of 30.
	 */
	public final int wrapText(Font lineFont,String theText,int offsets[],int width,int maxLines,boolean fillWidth)
	{
		int p = 0;
		int lastSpace = -1;
		int w = 0;
		int x = 0;
		int line = 0;
		int leftOverSpace=0;
		int lineWidth=0,newWidth;
		int newLineMark=-1;
		char c, breakChar;
		while (p < theText.length())
		{
			c=theText.charAt(p);
			newWidth=w + lineFont.charWidth(c);
			if(('\r' == c) || ('\n' == c) || (newWidth > width)){
				if(!(('\r' == c) || ('\n' == c)) && ((' ' != c) || fillWidth) && lastSpace >= 0)
				{
					p = lastSpace;
					w = leftOverSpace;
				}
				if (null != offsets)
				{
					offsets[line<<1] = x;
					offsets[(line<<1) + 1] = p - x;
				}
				if(w>lineWidth) lineWidth=w;
				lastSpace = -1;
				w = 0;
				newLineMark=0;
				breakChar=c;
				// skip one line break and, after a break on a space, the following spaces
				while(true){
					c=theText.charAt(p);
					if('\r' == c){
						if(0!=(1&newLineMark)) break;
						newLineMark|=1;
					}else if('\n' == c){
						if (0 != (2 & newLineMark))
							break;
						newLineMark|=2;
					}else if(' '!=c || fillWidth || breakChar!=c) break;
					++p;
					if(p>=theText.length()) break;
				}
				++line;
				// Stopping at maxLines returns before the widest-width pair is written.
				if(line==maxLines) return line;
				x = p;
			}else{
				// '~' takes no width
				if ('~' != c)
				{
					w = newWidth;
					if (' ' == c)
					{
						lastSpace = p + 1;
						leftOverSpace=w;
					}
				}
				++p;
			}
		}
		// Text left after the last break becomes the final line.
		if (p != x)
		{
			if (null != offsets)
			{
				offsets[line<<1] = x;
				offsets[(line<<1) + 1] = p - x;
			}
			if(w>lineWidth) lineWidth=w;
			++line;
		}
		// offsets needs room for 2 ints per line plus this trailing pair.
		if (null != offsets)
		{
			offsets[line<<1] = lineWidth;
			offsets[(line<<1) + 1] =0;
		}
		return line;
	}
	/**
	 * awidth is the track height, ay the scroll position and fh the content height. The thumb
	 * length is in proportion to the visible fraction: a track of 100 with content of 200 gives a
	 * thumb of 46 and a travel of 46, so scrollY 50 places it 23 down. A non-positive scroll
	 * position pins the thumb to the top.
	 */
	private void drawScrollbar(Graphics g, int x, int y, int awidth, int ay, int fh)
	{
		g.setClip(x, y, 7, awidth);
		int scroller;
		int scrollerPos;
		g.fillRect(x + 3, y, 1, awidth);
		g.fillRect(x + 2, y + 1, 3, 1);
		g.fillRect(x + 1, y + 2, 5, 1);
		g.fillRect(x + 2, y + awidth - 2, 3, 1);
		g.fillRect(x + 1, y + awidth - 3, 5, 1);
		scroller = (awidth * (awidth - 8)) / fh;
		scrollerPos = awidth - 8 - scroller;
		if (fh - awidth > 0 && ay > 0)
			scrollerPos = (ay * scrollerPos) / (fh - awidth);
		else
			scrollerPos = 0;
		g.fillRect(x + 2, y + 4 + scrollerPos, 3, scroller);
	}
}
