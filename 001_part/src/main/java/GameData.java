/*
 * Loads fixed-size sprite and map tables from two packed binary resources into static arrays,
 * advances per-sequence animation state, and draws sprites through a SpriteSheet. The sprite
 * tables are filled during class initialisation, before any method here runs; the map tables are
 * filled only by loadMap. Variable-length records are flattened into shared arrays, and each owner
 * keeps a start index plus a sentinel one past the last, so record i spans start[i] up to
 * start[i+1]. The drawing methods resolve a sequence, frame or group to its range of regions or
 * pieces, then pass each image index, position and flip flags to the sheet.
 */
import java.io.DataInputStream;

public final class GameData{

    //**************************************************************************
    // sprite
    public static final short   frameWidths[]      = new short[261];                        // width of each image
    public static final short   frameHeights[]     = new short[261];                        // height of each image
    public static final short   partImage[]        = new short[72];                         // image index for each part
    public static final byte    partFlags[]        = new byte[72];                          // flags for each part including how image is flipped
    public static final byte    partOffsetX[]      = new byte[72];                          // X offset for each part
    public static final byte    partOffsetY[]      = new byte[72];                          // Y offset for each part
    public static final byte    partWidth[]        = new byte[72];                          // pixel width for each part
    public static final byte    partHeight[]       = new byte[72];                          // pixel height for each part
    public static final short   groupOriginX[]     = new short[60];                         // origin of each group
    public static final short   groupOriginY[]     = new short[60];                         // origin of each group
    /**
     * The extra entry lets groupStart[g+1] bound every group g, including the last one.
     */
    public static final short   groupStart[]       = new short[ 60 + 1];                    // first slice of each group
    public static final byte    pieceType[]        = new byte[114];                         // type of each slice
    public static final short   pieceImage[]       = new short[114];                        // image used by each slice
    public static final short   pieceX[]           = new short[114];                        // X offset for each slice
    public static final short   pieceY[]           = new short[114];                        // Y offset for each slice
    public static final byte    pieceFlags[]       = new byte[114];                         // flags for each slice, including how it's flipped or rotated
    public static final short   sequenceType[]     = new short[49];                         // type of each sequence
    public static final short   sequenceWidth[]    = new short[49];                         // width for each sequence
    public static final short   sequenceHeight[]   = new short[49];                         // height for each sequence
    /**
     * The extra entry lets sequenceStart[s+1]-sequenceStart[s] give the frame count of sequence s;
     * the values index the per-frame arrays below.
     */
    public static final short   sequenceStart[]    = new short[49 + 1];                     // where each sequence starts in data
    /**
     * Indexed by global frame number (sequenceStart[s] + frame); entry 518 closes the last frame's
     * range.
     */
    public static final short   frameRegionStart[] = new short[518 + 1];                    // slices in each frame are from slice X to slice Y
    public static final short   frameSlotStart[]   = new short[518 + 1];                    // slots in each frame are from slot X to slot Y
    public static final byte    frameDuration[]    = new byte[518];                         // duration of each frame
    public static final short   slotX[]            = new short[314];                        // X position of hardpoints on each frame
    public static final short   slotY[]            = new short[314];                        // Y position of hardpoints on each frame
    public static final short   slotWidth[]        = new short[314];                        // width of hardpoints on each frame
    public static final short   slotHeight[]       = new short[314];                        // height of hardpoints on each frame
    public static final short   sequenceOriginX[]   = new short[49];                        // origin of each sequence
    public static final short   sequenceOriginY[]   = new short[49];                        // origin of each sequence
    public static final byte    regionType[]       = new byte[3373];                        // type of slice
    public static final short   regionImage[]      = new short[3373];                       // image number to use for slice
    public static final short   regionX[]          = new short[3373];                       // X position of each slice
    public static final short   regionY[]          = new short[3373];                       // Y position of each slice
    public static final byte    regionFlags[]      = new byte[3373];                        // flags for slice, e.g. flipped
    //**************************************************************************
    public static int                  animTimers[]       = new int[49];                       // ticks spent on the current frame
    public static final int            animFrames[]       = new int[49];                       // current frame of each animation
    public static final boolean        animFinished[]     = new boolean[49];                   // whether animation has finished
    public static final boolean        animLoops[]        = new boolean[49];                   // whether animation loops
    //**************************************************************************
    public static int                 screenWidth        = 240;
    public static int                 screenHeight       = 320;
    public static int                 viewX              = 0;
    public static int                 viewY              = 0;
    //**************************************************************************
    public static final short         tileStart[]        = new short[25];                     // first tile entry of each tile group
    public static final byte          tileColumn[]       = new byte[18];
    public static final byte          tileRow[]          = new byte[18];
    public static final byte          objectOffsetX[]    = new byte[18];
    public static final byte          objectOffsetY[]    = new byte[18];
    public static final byte          tileGroup[]        = new byte[24];
    //**************************************************************************
    public static final short         mapLayerStart[]    = new short[22];                     // first cell of each map
    public static final byte          mapLayerCount[]    = new byte[22];                      // number of cells in each map
    public static final byte          cellType[]         = new byte[82];                      // type of each cell
    public static final boolean       cellSolid[]        = new boolean[82];
    /**
     * Selects the slot in mapRuns, or in mapTiles with mapValueTypes and mapValueIds, that holds
     * this cell's decoded grid.
     */
    public static final short         cellDataIndex[]    = new short[82];                     // index into the decoded cell data
    public static final byte          mapRuns[][]        = new byte[22][];                    // decoded 0/1 mask of type 2 cells
    public static final short         mapValueIds[][]      = new short[60][];
    public static final byte          mapValueTypes[][]      = new byte[60][];
    public static final byte          mapTiles[][]       = new byte[60][];                    // decoded tile entries, -1 where empty
    public static final byte          mapLayerId[]       = new byte[22];
    public static final short         mapWidth[]         = new short[22];
    public static final short         mapHeight[]        = new short[22];
    public static final short         mapOriginX[]       = new short[22];
    public static final short         mapOriginY[]       = new short[22];
    public static final byte          mapFlags[]         = new byte[22];
    public static final short         mapTileBase[]      = new short[22];
    
    static{
        // Every sequence loops except 27, which halts on its last frame, or its first when played
        // backwards; the flags are set before loading, so they hold even if loading fails.
        for(int i=0; i< 49; i++) animLoops[i] = true;
        animLoops[27]  = false;
        //**********************************************************************
        loadSpriteData();
    }
    //**************************************************************************


    private static void loadSpriteData(){
        // The stream is read strictly in order: parts, groups with their pieces, sequences with
        // their frames, hardpoints and regions, then image widths and heights. Reading any section
        // out of order would misalign every value after it.
        DataInputStream stream = ResourceLoader.open("/x.dat");
        try{
            int i;
            for(i=0; i< 72; i++){
                partImage[i]   = stream.readShort();
                partFlags[i]   = stream.readByte();
                partOffsetX[i] = stream.readByte();
                partOffsetY[i] = stream.readByte();
                partWidth[i]   = stream.readByte();
                partHeight[i]  = stream.readByte();
            }
            // Running count of the pieces stored so far; each group's pieces are appended at this
            // position.
            short offset = 0;  // offset is latest total offset
            for( i=0; i< 60; i++){
                groupOriginX[i] = stream.readShort();
                groupOriginY[i] = stream.readShort();
                groupStart[i] = offset;
                short nSlices = stream.readShort();
                // A group with zero pieces gets an empty range, because its groupStart equals that
                // of the next group.
                for( short j=0; j< nSlices; j++){
                    pieceType[offset + j]   = stream.readByte();
                    pieceImage[offset + j]  = stream.readShort();
                    pieceX[offset + j]      = stream.readShort();
                    pieceY[offset + j]      = stream.readShort();
                    pieceFlags[offset + j]  = stream.readByte();
                }
                offset += nSlices;
            }

            // After the loop i is 60, so this writes the closing sentinel; for example, if 114
            // pieces were read, groupStart[60] = 114.
            groupStart[i] = offset;

            // Reused as the running frame count, while regionOffset and hardPointOffset count
            // regions and hardpoints across all frames.
            offset = 0;                                    // offset is latest total offset
            short regionOffset = 0;
            short hardPointOffset = 0;
            for( i=0; i< 49; i++){
                sequenceType[i]  = stream.readShort();
                sequenceWidth[i] = stream.readShort();
                sequenceHeight[i] = stream.readShort();
                sequenceOriginX[i] = stream.readShort();
                sequenceOriginY[i] = stream.readShort();
                short nFrames = stream.readShort();
                sequenceStart[i] = offset;
                for( short j=0; j< nFrames; j++){
                    frameDuration[offset + j] = stream.readByte();
                    // Each frame records where its hardpoints begin before they are read, so
                    // frameSlotStart[f+1]-frameSlotStart[f] is its hardpoint count.
                    frameSlotStart[offset + j] = hardPointOffset;
                    short nHardPoints = stream.readShort();
                    for( int k=0; k< nHardPoints; k++){
                        slotX[hardPointOffset + k]     = stream.readShort();
                        slotY[hardPointOffset + k]     = stream.readShort();
                        slotWidth[hardPointOffset + k] = stream.readShort();
                        slotHeight[hardPointOffset + k] = stream.readShort();
                    }
                    hardPointOffset += nHardPoints;

                    short nSlices = stream.readShort();
                    frameRegionStart[offset + j] = regionOffset;
                    for( int k=0; k< nSlices; k++){
                        regionType[regionOffset + k]   = stream.readByte();
                        regionImage[regionOffset + k]  = stream.readShort();
                        regionX[regionOffset + k]      = stream.readShort();
                        regionY[regionOffset + k]      = stream.readShort();
                        regionFlags[regionOffset + k]  = stream.readByte();
                    }
                    regionOffset += nSlices;
                }
                offset += nFrames;
            }

            // Sentinels: i is 49 here, and frame entry 518 closes the hardpoint and region ranges
            // of the last frame.
            sequenceStart[i] = offset;
            frameRegionStart[518] = regionOffset;
            frameSlotStart[518] = hardPointOffset;
            
            // Image sizes come last in the stream and fill all 261 entries.
            for( i=0; i< frameWidths.length; i++){
                frameWidths[i]  = stream.readShort();
            }
            
            for( i=0; i< frameHeights.length; i++){
                frameHeights[i]  = stream.readShort();
            }
            
            // If any read throws, loading stops at that point and every entry not yet read stays
            // zero.
            stream.close();
        }
        catch(Exception e){
        }
    }
    //**************************************************************************


    public static void resetAnim(int ani){
        // Restarts sequence ani at frame 0 with no elapsed ticks, and lets it advance again if it
        // had stopped.
        animFrames[ani] = 0;
        animTimers[ani] = 0;
        animFinished[ani] = false;
    }
    //**************************************************************************
    
    
    private static void stopAnim(int ani){
        // Only marks the state; advanceAnim then returns early for this index until resetAnim is
        // called.
        animFinished[ani] = true;
    }
    //**************************************************************************


    public static void advanceAnim(int index, boolean backwards){
        // Meant to be called once per tick; a finished animation is left untouched.
        if(animFinished[index])
            return;

        int frame = animFrames[index];
        int time = animTimers[index];

        // The frame count comes from the sentinel-terminated sequenceStart, and the duration from
        // the current frame's global index.
        int nFrames = sequenceStart[index + 1] - sequenceStart[index];
        byte duration = frameDuration[sequenceStart[index] + frame];

        // The timer counts ticks spent on the frame, and the surplus carries over once it reaches
        // the duration; for example, with duration 3, a time of 2 becomes 3, resets to 0, and the
        // frame changes.
        time++;

        // plays the animation backwards when set
        if(backwards){
            if(time>=duration){
                time -= duration;
                if(animLoops[index]){
                    // Wraps from the first frame to the last: with 4 frames, frame 0 becomes
                    // (0-1+4)%4 = 3.
                    frame = (frame - 1 + nFrames)%nFrames;
                }else{
                    // A non-looping animation played backwards stops on frame 0 instead of
                    // wrapping, and frame stays at 0.
                    if(frame <= 0)
                        stopAnim(index);
                    else
                        frame--;
                }
            }
        }else{
            if(time>=duration){
                time -= duration;

                if(animLoops[index]){
                    // With 4 frames, frame 3 becomes (3+1)%4 = 0.
                    frame = (frame +1)%nFrames;
                }else{
                    // Stops on the last frame, which stays the current frame for drawing.
                    if(frame >= (nFrames -1))
                        stopAnim(index);
                    else
                        frame++;
                }
            }
        }
        // Frame and time are written back even after stopAnim, so the final frame stays selected.
        animFrames[index] = frame;
        animTimers[index] = time;
    }
    
    
    /**
     * True when the rectangle lies wholly beyond screenWidth or screenHeight, or ends before viewX
     * or viewY; touching an edge counts as inside. For example, x=250 with screenWidth 240 returns
     * true.
     */
    private static boolean isOutsideView(int x, int y, int width, int height){
        return !(x<=screenWidth && y<=screenHeight && x+width>=viewX && y+height>=viewY);
    }
    //**************************************************************************
    
    public static void loadMap(int mapID, boolean readTiles){
        // The map resource holds a leading int that is skipped, the byte size of the tile section,
        // 22 per-map byte sizes, the tile section, then the 22 map records in order. A read error
        // ends loading, leaving the tables filled only up to that point.
        DataInputStream stream = ResourceLoader.open("/x.map");
        try{
            //map tile data
            stream.readInt();
            
            int sizeMapTiles = stream.readInt();
            
            int mapSizes[] = new int[22];
            
            for(int i=0; i<22; i++)
                mapSizes[i] = stream.readInt();
            
            // When tiles are not wanted, the whole tile section is skipped by its stored size, so
            // the stream lands on the first map record.
            if(!readTiles)
                stream.skip(sizeMapTiles);
            else{
                short offset = 0;
                // Each of the 24 tile groups stores a group byte, a count, and four bytes per tile
                // entry, appended to the shared tile arrays.
                for(int i=0; i<24; i++){
                    tileGroup[i] = stream.readByte();
                    tileStart[i] = offset;
                    short nTiles = stream.readShort();
                    for(int j=0; j<nTiles; j++){
                        tileColumn[offset + j] = stream.readByte();
                        tileRow[offset + j] = stream.readByte();
                        objectOffsetX[offset + j] = stream.readByte();
                        objectOffsetY[offset + j] = stream.readByte();
                    }
                    offset += nTiles;
                }
                // The closing sentinel is set to 18, the length of the tile entry arrays.
                tileStart[24] = 18;
            }
            
            // active map data
            short offset = 0;
            for(int i=0; i<22; i++){
                // mapID -1 loads every map; otherwise each other map's record is skipped using its
                // size from the header.
                if(mapID!=-1 && mapID!=i){
                    stream.skip(mapSizes[i]);
                    continue;
                }
                
                mapLayerId[i] = stream.readByte();
                mapWidth[i] = stream.readShort();
                mapHeight[i] = stream.readShort();
                mapOriginX[i] = stream.readShort();
                mapOriginY[i] = stream.readShort();
                mapFlags[i] = stream.readByte();
                mapTileBase[i] = stream.readShort();
                
                // Decoded grids hold mapWidth × mapHeight entries; for example, a 10 by 8 map
                // gives 80 cells.
                int gridSize = mapWidth[i]*mapHeight[i];
                mapLayerStart[i] = offset;
                short nCells = stream.readShort();
                mapLayerCount[i] = (byte)nCells;
                for(int j=0; j<nCells; j++){
                    byte type = cellType[offset + j] = stream.readByte();
                    boolean solid = cellSolid[offset + j] = (stream.readByte()==1);
                    short index = cellDataIndex[offset + j] = stream.readShort();
                    
                    if(type==2){
                        // runs: a non-negative length writes 1s, a negative length writes 0s
                        int cells = 0;
                        mapRuns[index] = new byte[gridSize];
                        do{
                            byte len = stream.readByte();
                            // For example, len 3 writes three 1s, len -2 writes two 0s, and len 0
                            // writes nothing but still consumes a byte; the loop ends once the
                            // running count reaches gridSize.
                            int value = (len >= 0) ? 1 : 0;
                            int count = (value == 1) ? len : -len;
                            
                            for(int k=0; k<count; k++){
                                mapRuns[index][cells] = (byte)value;
                                cells++;
                            }
                        } while(cells<gridSize);
                    }
                    
                    // Only type 0 cells marked solid carry a value table and a tile grid; other
                    // type 0 cells read nothing further.
                    if(type==0 && solid){
                        // Each value entry is a type byte followed by an id short, stored in
                        // parallel arrays at the cell's data index.
                        short nTypes = stream.readShort();
                        mapValueTypes[index] =  new byte[nTypes];
                        mapValueIds[index] =  new short[nTypes];
                        for(int t=0; t<nTypes; t++){
                            mapValueTypes[index][t] = stream.readByte();
                            mapValueIds[index][t] = stream.readShort();
                        }
                        
                        int cells = 0;
                        mapTiles[index] = new byte[gridSize];
                        do{
                            int k;
                            byte len = stream.readByte();
                            
                            // There are three run forms: len -3 writes three empty cells (-1); len
                            // 5 writes one cell with tile 4; len 0 is followed by a count byte and
                            // an id byte, so 0, 4, 7 writes four cells of tile 6.
                            if(len<0)
                                for(k=0; k<-len; k++){
                                    mapTiles[index][cells] = -1;
                                    cells++;
                                }
                            else
                                if(len>0){
                                    mapTiles[index][cells] = (byte)(len-1);
                                    cells++;
                                }
                                else{
                                    byte count = stream.readByte();
                                    byte newid = (byte)(stream.readByte()-1);
                                    for(int m = 0; m<count; m++){
                                        mapTiles[index][cells] = newid;
                                        cells++;
                                    }
                                }
                        } while(cells<gridSize);
                    }
                }
                offset += nCells;
                // Once the requested map has been read, the remaining records are not read.
                if(i == mapID)
                    break;
            }
            stream.close();
        }
        catch(Exception e){
        }
    }
    //**************************************************************************
    
    public static void drawFrame(SpriteSheet sheet, int sequenceId, int frameID, int x, int y, int transform ){
        
        // rx and ry start at 0 and are set for each region according to transform.
        int regionEnd, img, w, h, rx;
        int ry = rx = 0;
        int seqWidth = sequenceWidth[sequenceId];
        int seqHeight = sequenceHeight[sequenceId];
        
        int seqX = sequenceOriginX[sequenceId];
        int seqY = sequenceOriginY[sequenceId];
        
        // Transform 1 mirrors horizontally and transform 2 vertically; the origin is mirrored
        // across the sequence box, so width 20 with origin X 5 gives 20-1-5 = 14.
        if(transform==1)
            seqX = -seqX + seqWidth - 1 ;
        else
            if(transform==2)
                seqY = -seqY + seqHeight - 1 ;
        
        short seqStart = sequenceStart[sequenceId];
        // The regions of frame frameID run from its global frame entry up to the next frame's
        // entry, which for the final frame is the sentinel.
        regionEnd = frameRegionStart[seqStart + frameID + 1];
        
        for(int i=frameRegionStart[seqStart + frameID]; i<regionEnd; i++){
            img = regionImage[i];
            
            w = frameWidths[img];
            h = frameHeights[img];
            
            if(transform==0){
                rx = regionX[i];
                ry = regionY[i];
            }
            else
                if(transform==1){
                    // The region is reflected inside the sequence width: with width 20, a region
                    // at X 2 that is 5 wide gives rx = 13.
                    rx = -regionX[i] + seqWidth - w;
                    ry = regionY[i];
                }
                else
                    if(transform==2){
                        rx = regionX[i];
                        ry = -regionY[i] + seqHeight - h;
                    }
            
            // Subtracting the origin makes (x, y) mark the origin point. The XOR with the region's
            // own flags combines the two flips, so a region already flipped the same way is drawn
            // unflipped.
            sheet.drawImageFlipped(img, rx - seqX + x, ry - seqY + y, w, h, 0, 0, regionFlags[i]^transform);
        }
    }
    
    
    public static void drawSequence(SpriteSheet sheet, int sequenceId, int x, int y, int transform){
        // Draws the frame that advanceAnim last selected; the animation index is the sequence id.
        drawFrame(sheet, sequenceId, animFrames[sequenceId], x, y, transform);
    }
    
    
    public static void drawPart(SpriteSheet sheet, int p, int x, int y, int transform){
        // Clips to the part's width and height at (x, y), with the image shifted inside the clip
        // by the part offsets; the clip is then widened by resetClip for later drawing.
        sheet.drawImageFlipped(partImage[p], x, y, partWidth[p], partHeight[p], partOffsetX[p], partOffsetY[p], partFlags[p]^transform);
        sheet.resetClip();
    }
    
    
    public static void drawGroup(SpriteSheet sheet, int group, int x, int y){
        // Each piece in the group's range is placed relative to (x, y).
        for(int i = groupStart[group]; i<groupStart[group+1]; i++){
            int dx = pieceX[i] + x;
            int dy = pieceY[i] + y;
            
            int img = pieceImage[i];
            
            // Type 1 treats the piece image as a part index and type 0 as an image index; any
            // other type draws nothing.
            switch(pieceType[i]){
                case 1: {
                    // Culling uses the part's box; a culled piece only leaves the switch, and the
                    // loop continues.
                    if(isOutsideView(dx, dy, partWidth[img], partHeight[img])) break;
                    drawPart(sheet, img, dx, dy, pieceFlags[i]);
                    break;
                }
                case 0: {
                    short w = frameWidths[img];
                    short h = frameHeights[img];
                    if(isOutsideView(dx, dy, w, h))break;
                    // Flipped images go through drawImageFlipped; unflipped ones are clipped to
                    // their own size and drawn directly, and that clip stays set.
                    if(pieceFlags[i]!=0)
                        sheet.drawImageFlipped(img, dx, dy, w, h, 0, 0, pieceFlags[i]);
                    else {
                        sheet.setClip(dx, dy, w, h);
                        sheet.drawImage(img,dx, dy);
                    }
                    break;
                }
            }
        }
    }
}
