/*
 * Wraps a MIDP Graphics context with drawing helpers and a lazily filled image cache. Images come
 * from one packed resource whose header lists count+1 byte offsets, so image i is the bytes from
 * offsets[i] to offsets[i+1]. An image with no packed bytes falls back to a PNG resource named by
 * its index. The packed bytes are either kept in memory (retainData) or read again on each cache
 * miss and then dropped. setGraphics must be called before any drawing method, since every one of
 * them draws through that context.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet{
//******************************************************************************
    protected Image[]    images;
    private Graphics     graphics;
    private boolean      retainData;
    private byte[]       pixelData;
    /**
     * Holds one more entry than there are images in the file; the last entry is the total size of
     * the packed data.
     */
    private int[]        offsets;
//******************************************************************************
    
    
    protected SpriteSheet(short count){
        images = new Image[count];
        loadOffsets();
    }
//******************************************************************************

    private void loadOffsets(){
        try{
            DataInputStream stream;
            // Reads only the offset table here, and preloadData loads the pixel bytes on demand. A
            // missing resource leaves offsets null, which sends every image to the PNG path.
            if( (stream = ResourceLoader.open("/image.dat")) != null){
                offsets = new int[stream.readInt()+1];
                for(int i=0; i<offsets.length; i++)
                    offsets[i] = stream.readInt();
                stream.close();
            }
        }
        catch(Exception e){
        }
    }
//******************************************************************************
    
    
    private void loadImage(int imageIndex){
        // Packed data is used only when the index lies within the table and its span is non-empty.
        // For example, offsets {0, 120, 120} give image 0 120 bytes and image 1 none, so image 1
        // takes the PNG path.
        if(offsets!=null && imageIndex<offsets.length-1 && offsets[imageIndex+1]-offsets[imageIndex]>0){
            preloadData();
            images[imageIndex] = Image.createImage(pixelData, offsets[imageIndex], offsets[imageIndex+1]-offsets[imageIndex]);
            // Without retainData the whole buffer is released after each decoded image, so the
            // next uncached image reads the file again.
            if(!retainData) pixelData = null;
        }
        else{
            // no packed data for this image, fall back to a separate PNG resource
            try{
                // If this load fails, the slot stays null.
                images[imageIndex] = Image.createImage("/"+imageIndex+".png");
            }
            catch(Exception e){
            }
        }
    }
//******************************************************************************
    
    
    private Image getImage(int index){
        // Loads an image on its first request; later calls return the cached one.
        if(images[index]==null)
            loadImage(index);
        return images[index];
    }
//******************************************************************************


    public final int getImageWidth(int index){
        return getImage(index).getWidth();
    }

    public final int getImageHeight(int index){
        return getImage(index).getHeight();
    }
//******************************************************************************
    
    
    public final void clearImages(){
        for(int i=0; i<images.length; i++)
            images[i] = null;
    }
//******************************************************************************
    
    
    protected final void setGraphics(Graphics g){
        this.graphics = g;
    }
//******************************************************************************
    
    
    public final void drawImage(int index, int x, int y){
        // Anchor 0 places the image's top-left at (x, y), within the current clip.
        graphics.drawImage(getImage(index), x, y, 0);
    }
//******************************************************************************
    
    
    public final void drawImageClipped(int imgid, int clipx, int clipy, int clipw, int cliph, int x, int y){
        // The clip rectangle is the visible window, and (x, y) shifts the image from its top-left.
        // For example, a clip at x 10 with x=-4 draws the image at 6 and shows it from its fifth
        // column.
        setClip(clipx, clipy, clipw, cliph);
        drawImage(imgid, clipx + x, clipy + y);
    }
//******************************************************************************
    
    
    public final void drawString(String string, int x, int y){
        graphics.drawString(string, x, y, 0);
    }
//******************************************************************************
    
    
    public final void drawRect(int x, int y, int width, int height){
        graphics.drawRect(x, y, width, height);
    }
//******************************************************************************
    
    
    public final void fillRect(int x, int y, int width, int height){
        graphics.fillRect(x, y, width, height);
    }
//******************************************************************************
    
        
    public final void setClip(int x, int y, int width, int height){
        graphics.setClip(x, y, width, height);
    }
//******************************************************************************
    
    
    public final void resetClip(){
        // Clips to a 1000 by 1000 area from the origin of the current translation.
        graphics.setClip(0, 0, 1000, 1000);
    }
//******************************************************************************
    
    
    public final void setColor(int color){
        graphics.setColor(color);
    }
//******************************************************************************
    
    
    public final void setDrawColor(int c){
        graphics.setColor(c);
    }
//******************************************************************************
    
    
    public final void translate(int x, int y){
        graphics.translate(x, y);
    }
//******************************************************************************
    
    
    public final void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3){
        int sidx, sidy;
        
        // Three compare-and-swap steps sort the vertices by x, so x1 <= x2 <= x3, and move each y
        // with its x.
        if(x1>x2){
            sidx = x1;
            x1 = x2;
            x2 = sidx;
            sidy = y1;
            y1 = y2;
            y2 = sidy;
        }
        if(x2>x3){
            sidx = x2;
            x2 = x3;
            x3 = sidx;
            sidy = y2;
            y2 = y3;
            y3 = sidy;
        }
        if(x1>x2){
            sidx = x1;
            x1 = x2;
            x2 = sidx;
            sidy = y1;
            y1 = y2;
            y2 = sidy;
        }
        
        int dx12 = x2-x1;
        // Slopes use twice the y difference plus 1, and each product is divided by dx and then
        // halved; for example, from (0,0) to (4,3) at l=2 this gives 7*2/4/2 = 1.
        int dy12 = 2*(y2-y1)+1;
        int dx13 = x3-x1;
        int dy13 = 2*(y3-y1)+1;
        
        int dx23 = x3-x2;
        int dy23 = 2*(y3-y2)+1;

        // The first pass fills columns x1 to x2-1 between edges 1-2 and 1-3, and the second fills
        // x2 to x3 between edges 2-3 and 1-3. A zero-width edge skips its pass, which avoids
        // dividing by zero.
        if(dx12!=0 && dx13!=0)
            for(int l=0; l<dx12; l++)
                graphics.drawLine(l+x1, y1+dy12*l/dx12/2, l+x1, y1+dy13*l/dx13/2);
        if(dx23!=0 && dx13!=0)
            for(int l=0; l<=dx23; l++)
                graphics.drawLine(l+x2, y2+dy23*l/dx23/2, l+x2, y1+dy13*(l+dx12)/dx13/2);
    }
//******************************************************************************
    
    
    public final void drawImageFlipped(int imgid, int clipx, int clipy, int clipw, int cliph, int x1, int y1, int transform){
        // The clip is the destination box, and (x1, y1) is the image's offset inside it.
        setClip(clipx, clipy, clipw, cliph);
        
        if(transform==0){
            drawImage(imgid, clipx+x1, clipy+y1);
            return;
        }
        
        // Space left in the box to the right of and below the image's offset; a negative value
        // means the image starts past the box, so nothing is drawn.
        int clipr = clipw-x1;
        int clipb = cliph-y1;
        
        if(clipr<0 || clipb<0)
            return;

        int imgwidth  = getImageWidth(imgid);
        int imgheight = getImageHeight(imgid);
        
        // Nothing is drawn either when a negative offset pushes the image wholly past the left or
        // top edge.
        if(-x1>imgwidth || -y1>imgheight)
            return;
        
        // A negative offset skips that many source pixels. The copied width is the box's remaining
        // width when the image fills it, and otherwise the image's visible width.
        int imgx = (x1 < 0) ? -x1 : 0;
        int imgy = (y1 < 0) ? -y1 : 0;
        
        int imgw = (x1 >= 0 && imgwidth >= clipr ) ? clipr : ( imgwidth  - imgx);
        int imgh = (y1 >= 0 && imgheight >= clipb) ? clipb : ( imgheight - imgy);
        
        switch(transform){
            case 1:
                // When the image is narrower than the remaining box it is right-aligned before
                // mirroring; for example, a box at x 0 and 20 wide, with offset 0 and a 12-wide
                // image, gives posx = 0 - 12 + 20 = 8.
                int posx = (x1 >= 0 && imgwidth >= clipr ) ? clipx : (clipx - imgwidth + clipr);
                int posy = (y1 < 0  ) ? clipy   : (clipy + y1);
                graphics.drawRegion(getImage(imgid), imgx, imgy, imgw,imgh, Sprite.TRANS_MIRROR,  posx, posy,  0);
                break;
            case 2:
                int posx2 = (x1 < 0) ? clipx : (clipx + x1);
                // Positions y by the same rule that case 1 uses for x; any other non-zero
                // transform only sets the clip.
                int posy2 = (y1 >= 0 && imgheight>= clipb ) ? clipy : (clipy-imgheight+clipb);
                graphics.drawRegion(getImage(imgid), imgx, imgy, imgw,imgh, Sprite.TRANS_MIRROR_ROT180  ,  posx2, posy2,  0);
                break;
        }
    }
//******************************************************************************
    
    
    public final void drawImageKeepClip(int image, int x, int y, int transform){
        // Saves the clip because drawImageFlipped replaces it with the image's own box, and
        // restores it afterwards.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        drawImageFlipped(image, x, y, getImageWidth(image), getImageHeight(image), 0, 0, transform);
        setClip(clipX, clipY, clipW, clipH);
    }   
//******************************************************************************

    
    public final void setRetainData(boolean rdata){
        // Turning retention on loads the packed data now; turning it off releases the data, so
        // later loads read the file once per image.
        retainData = rdata;
        
        if(retainData)
            preloadData();
        else
            pixelData = null;
    }
//******************************************************************************
    
    
    private void preloadData(){
        try{
            // Runs only when no buffer is held. It reads the offset table again along with the
            // data so both come from the same file, and sizes the buffer by the last offset.
            if(pixelData == null){
                DataInputStream stream = ResourceLoader.open("/image.dat");
                offsets = new int[stream.readInt()+1];
                for(int i=0; i<offsets.length; i++)
                    offsets[i] = stream.readInt();
                pixelData = new byte[offsets[offsets.length-1]];
                stream.readFully(pixelData);
                stream.close();
            }
        }
        catch(Exception e){
        }
    }
//******************************************************************************

}
