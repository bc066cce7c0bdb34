/*
 * Draws a grid table: an optional fill and frame, a narrow first column of row numbers, a header
 * row of labels, 70-pixel columns and text laid into the cells, all sized from the font of the
 * first TextItem in elements. Its rectangle is left and top plus originX and originY, which the
 * constructor sets to 0; isNear tests that same rectangle and setPosition rewrites left and top.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

class GridTable extends FigureElement
    {

    Vector labels;
    Vector elements;
    String text;
    int originX, originY, width, height, style, borderStyle;
    double left, top;
    Color fillColor= Color.white, lineColor= Color.black;

    /**
     * The height comes before the width.
     */
    public GridTable(Vector labels,String text,Vector texts,double oX,double oY,int height,int width)
        {
        this.kind="table";
        this.elements= texts;
        this.labels= labels;
        this.text= text;
        this.originX= 0;
        this.originY= 0;
        this.left= oX;
        this.top= oY;
        this.width= width;
        this.height= height;
        }

	public void draw(Graphics g,boolean selfEditing)
		{
		Font oFont= g.getFont();
		int mode,size;
		String name;
		// elements must hold at least one TextItem, since Vector.firstElement throws on an empty
		// vector.
		size= ((TextItem)elements.firstElement()).fontSize;
		name= ((TextItem)elements.firstElement()).fontName;
		mode= ((TextItem)elements.firstElement()).fontStyle;
		Color oColor= g.getColor();
    		
		// fill grid
		if((this.style % 2) != 0 )
			{
   			// Bit 0 of style turns on the fill, any higher bit the frame below.
   			g.setColor(this.fillColor);
   			this.fillRect((this.originX + (int)left-1),(this.originY + (int)top),width,height,g);
			}

		// draw border
    	g.setColor(this.lineColor);
		if((this.style>>1) != 0)
			{
			// Style 0 draws a 1-pixel frame, style 1 a 3-pixel frame and style 2 a 5-pixel frame. Any
			// other value draws no frame.
			switch(this.borderStyle)
				{
		        case 0:
		            this.drawRect(this.originX + (int)left-1,this.originY + (int)top,width+1,height,g);
		            break;
		        case 1:
		            this.fillRect((this.originX + (int)left-4),(this.originY + (int)top-3),(width+6),3,g);
		            this.fillRect((this.originX + (int)left-4),(this.originY + (int)top-3),3,(height+6),g);
		            this.fillRect((this.originX + (int)left-4),(this.originY + (int)top+height),(width+6),3,g);
		            this.fillRect((this.originX + (int)left-1+width),(this.originY + (int)top-3),3,(height+6),g);
		            break;
		        case 2:
		            this.fillRect((this.originX + (int)left-6),(this.originY + (int)top-5),(width+10),5,g);
		            this.fillRect((this.originX + (int)left-6),(this.originY + (int)top-5),5,(height+10),g);
		            this.fillRect((this.originX + (int)left-6),(this.originY + (int)top+height),(width+10),5,g);
		            this.fillRect((this.originX + (int)left-1+width),(this.originY + (int)top-5),5,(height+10),g);
		            break;
		        }
			}
		
		int moveX, moveY;
		// Column and row sizes follow the font size. Example: size 12 gives moveX=moveY=7, a
		// number column 29 pixels wide and rows 14 pixels tall.
		moveX= size-5;
		moveY= size-5;
 
		this.drawRect(this.originX + (int)left-1,this.originY + (int)top,width+1,height,g);
		this.drawSegment(this.originX + (int)left+(2*moveX+15),this.originY + (int)top,this.originX + (int)left+(2*moveX+15),this.originY + (int)top+height-1,1,true,g);
		this.drawSegment(this.originX + (int)left,this.originY + (int)top+moveY+7,this.originX + (int)left+width,this.originY + (int)top+moveY+7,1,true,g);
	
	
		/* draw text */
		
		Font tFont= new Font(name,mode%4,size);
		// mode%4 keeps only the plain, bold and italic bits that Font takes.
		FontMetrics tMetrics= g.getFontMetrics(tFont);
		g.setFont(tFont);
		
		double x,y;
		int i;
	
		/* draw labels */
		i=0;
		// x is the right edge of each label column: with size 12 the first one spans left+29 to
		// left+99 and its label starts 5 pixels inside, at x-65. Columns stop once x reaches the
		// table's right side.
		x= (left+(2*moveX+15)+70);
		// y starts at the bottom of the first data row, just below the header row.
		y= top+2*moveY+14;
		while(x<(left+width))
			{
			String label;
			if( labels.size()>i)
				{
				label= (String)labels.elementAt(i);
				if( !label.equals(""))
					{
					this.drawString(label,(this.originX + (int)x) - 65,(this.originY + (int)top+moveY+5), g);
					}
				}
	
			this.drawSegment(this.originX + (int)x,this.originY + (int)top,this.originX + (int)x,this.originY + (int)top+height-1,1,true,g);
			x= (x+70.0);
			i= i+1;
			}	
		i=1;
		/* draw numbers */
		while(y<(top+height))
			{
			String text= new Integer(i).toString();
			this.drawSegment(this.originX + (int)left,this.originY + (int)y,this.originX + (int)left+width,this.originY + (int)y,1,true,g);
	
			// Row numbers are right-aligned 3 pixels left of the number column's line, on a
			// baseline 2 pixels above the row's lower line.
			this.drawString(text,(this.originX + (int)left+(2*moveX)+12)-tMetrics.stringWidth(text),(this.originY + (int)y-2),g);
			y= (y+(moveY+7));
			i= i+1;
			}
		if ( !this.text.equals(""))
			{
			// Delimiters come back as tokens: a tab moves one 70-pixel column right, a newline
			// returns to the first column of the next row. Example: "a\tb\nc" puts a and b in row
			// 1 and c in row 2.
			StringTokenizer stok= new StringTokenizer(this.text,"\n\t",true);
			x= (left+(2*moveX+15)+35);
			y= top+2*moveY+14;
			while(stok.hasMoreTokens())
				{
				String word= stok.nextToken();
				if(word.equals("\t"))
					{
					x= (x+70);
					continue;
					}
				else
					{
					if(word.equals("\n"))
						{
						x= (left+(2*moveX+15)+35);
						y= (y+(moveY+7));
						continue;
						}
					}
				// Each word is right-aligned to x+20, 15 pixels inside the column's right line,
				// and skipped when that point falls outside the table.
				if((x+20)<(left+width) & y<(top+height))
					{
					this.drawString(word,(((this.originX + (int)x)+20)-tMetrics.stringWidth(word)),(this.originY + (int)y-2),g);
					}
				}
			}
	
		// Restores the caller's font and color so later drawing on g is unaffected.
		g.setFont(oFont);
		g.setColor(oColor);

	}
	
	public boolean isNear(int X,int Y,double l)
		{
		if(X>=(this.originX + (int)left) && X<=(this.originX + (int)left)+this.width)
			{
				if(Y>=(this.originY + (int)top) && Y<=(this.originY + (int)top)+this.height)
					{
					return true;
				}
			}
		return false;
		}
	
	public void setPosition(int X,int Y,double lx,double ly)
		{
			this.left= lx-X;
			this.top= ly-Y;
		}

    }
