/*
 * Keeps one tile map and draws it through an off-screen ring buffer of 17x22 tiles, two more each
 * way than the 240x320 screen needs at 16 pixels. loadMap() reads the tile images and the map file
 * and marks the buffer dirty. Each scrollTo() then either repaints the whole buffer through
 * redrawAt(), or draws only the tile columns and rows that came into view, into the slots freed on
 * the opposite side. paintView() copies the buffer to the screen in four pieces, starting at the
 * camera position modulo the buffer size. getAttribute() reads the per-cell attribute bytes from
 * the same file.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {                                                   // 地图文件
    public byte mapId;
    /**
     * In each byte the low 6 bits pick a tile, with 63 meaning empty, and bits 0x40 and 0x80
     * choose the flip passed to getTransform(). Cells are stored row by row.
     */
    private byte[] tileData;       //地图模版数据,每格2字节(底层,上层)
    private byte[] attributes;     //属性数据,每格1字节
    /**
     * Read as unsigned bytes, so a map is at most 255 tiles each way.
     */
    private int mapCols;           //地图总列
    private int mapRows;           //地图总行
    /**
     * Set in loadMap() from image width / 16. Turns a tile index into a source column and row.
     */
    private int baseCols;          //底层模版图片每行瓦块数
    private int overlayCols;       //上层模版图片每行瓦块数
    /**
     * Static and set to 16 both in the constructor and in loadMap(). Buffer width, height and
     * margins are whole multiples of it.
     */
    public static byte tileWidth;        //模版宽度像素
    private static byte tileHeight;//模版高度像素
    public int pixelWidth;         //地图宽度
    public int pixelHeight;        //地图高度
    public String baseName;        //底层地图模版图片名
    public String overlayName;     //上层地图模版图片名
    private Image baseImage;      //底层模版图片
    private Image overlayImage;        //上层模版图片

    private static TileMap instance;// 唯一实例
    /**
     * A multiple of tileWidth. Tile column viewX / tileWidth sits at buffer x viewX % bufferWidth,
     * the slot replaced when the camera scrolls right.
     */
    private int viewX;// 缓冲区已绘制区域的起点X
    private int viewY;// 缓冲区已绘制区域的起点Y
    
    private int screenWidth;
    private int screenHeight;

    private int bufferWidth;
    private int bufferHeight;
    
    private int bufferCols;
    private int bufferRows;
    /**
     * The pixel position the screen is drawn for. paintView() uses this, not viewX, so the view
     * can sit part-way into a tile.
     */
    private int lastX;//镜头最后的X座标
    private int lastY;//镜头最后的Y座标
//缓冲    
    private int marginX;
    private int marginY;
//------------------------------------------------------------------------------        
    private Graphics bufferGraphics;
    private Image buffer;
    /**
     * Set by loadMap() and by large jumps. The next scrollTo() then repaints the whole buffer
     * instead of scrolling it.
     */
    private boolean dirty = true;// 首次需要重绘
//------------------------------------------------------------------------------    
    
    public final void release() {
        // loadMap() rebuilds the buffer only when it is null, which it is after this.
        tileData = null;
        attributes = null;

        baseImage = null;
        overlayImage = null;
        buffer = null;
        bufferGraphics = null;
    }

    /**
     * Only bits 0x80 and 0x40 matter: both give 3, 0x80 alone gives 1, 0x40 alone gives 2, neither
     * gives 0. A signed tile byte keeps these bits when widened to int.
     */
    private static int getTransform(int attr) {
        // 0x80:上下翻转, 0x40:左右翻转
        if ((attr & 0x0080) != 0) {
            if ((attr & 0x0040) != 0) {
                return 3;
            }
            return 1;
        }
        if ((attr & 0x0040) != 0) {
            return 2;
        }
        return 0;
    }
//------------------------------------------------------------------------------
    public final void scrollTo(int screenX, int screenY) {
        // 移动距离过大时整屏重绘
        if(Math.abs(screenX - lastX) * bufferHeight + Math.abs(screenY - lastY) * bufferWidth
         > (bufferHeight * bufferWidth)) {
            // The test is |dx| / bufferWidth + |dy| / bufferHeight > 1 with the divisions removed.
            // With the 272x352 buffer, a move of 200 right and 100 down gives 70400 + 27200 =
            // 97600 > 95744, so the buffer is rebuilt rather than scrolled.
            dirty = true;
        }
//----------------------------------------------------------------------------
        if (dirty) {
            // redrawAt() stores lastX and lastY itself, so returning skips the incremental paths.
            redrawAt(screenX, screenY);
            dirty = false;
            return;
        }
        // Stored first because the loops below compare against lastX and lastY.
        lastX = screenX;
        lastY = screenY;
//---------------------------------------------------------------------------------------                
        if (screenX > (viewX + marginX)) {
            // Each pass draws the column just past the buffered span, (viewX + bufferWidth) /
            // tileWidth, into the slot viewX % bufferWidth that the leftmost column held. It then
            // moves viewX one tile right. Example: viewX 0 and camera 40 draw column 17 at buffer
            // x 0 and stop at viewX 16, since 40 is not above 48.
            while (lastX > (viewX + marginX)) {
                int tileX = (viewX + bufferWidth) / tileWidth;
                int offsetX = getOffsetX();
                int offsetY = getOffsetY();
                int tileY = getTileY();
                drawColumn(tileX, tileY, getRemainingRows(), offsetX, offsetY);
                viewX += tileWidth;
            }
        } else if (screenX < viewX) {
            // Moving left, viewX first steps back one tile, so the column it now names is drawn
            // into its own slot. This repeats until viewX is at or left of the camera.
            do {
                viewX -= tileWidth;
                drawColumn(getTileX(), getTileY(), getRemainingRows(), getOffsetX(), getOffsetY());
            } while (lastX < viewX);
        }
//-----------------------------------------------------------------------------------------
            if (screenY > (viewY + marginY)) {
            // The right-hand case applied to rows: the row bufferRows below viewY's row replaces
            // the top row at slot viewY % bufferHeight.
            while (lastY > viewY + marginY) {
            int tileX = getTileX();
            int tileY = (viewY + bufferHeight) / tileHeight;
            int offsetX = getOffsetX();
            int offsetY = getOffsetY();
                drawRow(tileX, tileY, getRemainingColumns(), offsetX, offsetY);
                viewY += tileHeight;
            }
        } else if (screenY < viewY) {
            // Moving up mirrors moving left: viewY steps back one tile and that row is drawn,
            // until viewY is at or above lastY.
            do {
                viewY -= tileHeight;
                final int ox = this.getTileX();
                int oy = this.getTileY();
                final int offsetX = this.getOffsetX();
                final int offsetY = this.getOffsetY();
                        drawRow(ox, oy, getRemainingColumns(), offsetX,
                                offsetY);
            } while (viewY > lastY);
        }
//------------------------------------------------------------------------------------------
    }

//-----------------------------------------------------------------------------------------
    private void drawColumn(int tileX, int tileY, int rowNumber, int offsetX, int offsetY) {
        // rowNumber rows fit between offsetY and the buffer bottom, and the rest of the bufferRows
        // go to the top. Example: offsetY 64 gives 18 rows at y 64..336 and the last 4 rows at y
        // 0..48, so map order is kept around the wrap.
        for (int i = 0; i < rowNumber; i++) {
            int y = offsetY + i * tileHeight;
            drawTile(bufferGraphics, 0, tileY + i, tileX, offsetX, y);
            drawTile(bufferGraphics, 1, tileY + i, tileX, offsetX, y);
        }
        // 环绕到缓冲区顶部的行
        for (int i = rowNumber; i < bufferRows; i++) {
            int y = (i - rowNumber) * tileHeight;
            drawTile(bufferGraphics, 0, tileY + i, tileX, offsetX, y);
            drawTile(bufferGraphics, 1, tileY + i, tileX, offsetX, y);
        }
    }

    //--------------------------------------------------------------------------------------
    private void drawRow(int tileX, int tileY, int columns, int offsetX, int offsetY) {
        // Columns run right from offsetX to the buffer edge, and the rest wrap to buffer x 0, as
        // drawColumn() does with rows.
        for (int i = 0; i < columns; i++) {
            int x = offsetX + i * tileWidth;
            drawTile(bufferGraphics, 0, tileY, tileX + i, x, offsetY);
            drawTile(bufferGraphics, 1, tileY, tileX + i, x, offsetY);
        }
        // 环绕到缓冲区左侧的列
        for (int i = columns; i < bufferCols; i++) {
            int x = (i - columns) * tileWidth;
            drawTile(bufferGraphics, 0, tileY, tileX + i, x, offsetY);
            drawTile(bufferGraphics, 1, tileY, tileX + i, x, offsetY);
        }
    }

    private int getTileX() {
        return viewX / tileWidth;
    }

    private int getTileY() {
        return viewY / tileHeight;
    }

    /**
     * Usable as a buffer slot because viewX is tile aligned and bufferWidth is a whole number of
     * tiles.
     */
    private int getOffsetX() {
        return viewX % bufferWidth;
    }

    private int getOffsetY() {
        return viewY % bufferHeight;
    }

    private int getRemainingColumns() {
        // Whole tiles between the slot of viewX and the buffer's right edge. drawRow() splits a
        // row at this count.
        return (bufferWidth - (viewX % bufferWidth)) / tileWidth;
    }

    private int getRemainingRows() {
        return (bufferHeight - (viewY % bufferHeight)) / tileHeight;
    }
//------------------------------------------------------------------------------------

    public final void paintView(Graphics g, int viewX, int viewY) {
        // 缓冲区是环形的，分4块绘制到屏幕
        // A screen shake can take the camera a few pixels past the map's top or left edge, so the
        // offsets wrap into the buffer.
        final int offsetX = (lastX % bufferWidth + bufferWidth) % bufferWidth;
        final int offsetY = (lastY % bufferHeight + bufferHeight) % bufferHeight;
        // The buffer pixels from the offset to the right and bottom edges. Screen parts beyond
        // them come from the wrapped start of the buffer.
        int tailWidth = this.bufferWidth - offsetX;
        int tailHeight = this.bufferHeight - offsetY;
        // Example: lastX 100 gives offsetX 100 and tailWidth 172. The second piece takes 68 pixels
        // from buffer x 0 and places them at screen x 172.
        drawClipped(g, this.buffer, offsetX, offsetY, tailWidth, tailHeight, 0, 0, 0);
        // With offsetX 10, tailWidth is 262. The first piece is cut to 240 in drawClipped(), and
        // this piece's width of -22 makes it skip.
        drawClipped(g, this.buffer, 0, offsetY, this.screenWidth - tailWidth, tailHeight, 0, tailWidth, 0);
        // The bottom two pieces repeat the left and right split for the rows that wrap past the
        // buffer bottom.
        drawClipped(g, this.buffer, offsetX, 0, tailWidth, this.screenHeight - tailHeight, 0, 0, tailHeight);
        drawClipped(g, this.buffer, 0, 0, this.screenWidth - tailWidth, this.screenHeight - tailHeight, 0, tailWidth, tailHeight);
    }

    /**
     * Fills all bufferWidth x bufferHeight pixels with colour 0, the value drawTile() uses for
     * empty base tiles.
     */
    public final void clearBuffer() {
        Draw.fillRect(
                bufferGraphics,
                0,
                0,
                0,
                bufferWidth,
                bufferHeight);
    }

    public final void redrawAt(final int screenX, final int screenY) {
        // Draws bufferRows x bufferCols tiles from the cell under the camera, each into slot
        // (index * tile size) % buffer size, the slot scrollTo() later expects. Example: screenX
        // 100 covers columns 6..22; column 6 lands at x 96 and column 17 wraps to x 0.
        final int startRow = screenY / tileHeight;
        final int startColumn = screenX / tileWidth;
        final int rowNumber = startRow + bufferRows;
        final int columnNumber = startColumn + bufferCols;
        for (int y = startRow; y < rowNumber; y++) {
            final int slotY = tileHeight * y % bufferHeight;
            for (int x = startColumn; x < columnNumber; x++) {
                int slotX = tileWidth * x % bufferWidth;
                drawTile(bufferGraphics, 0, y, x, slotX, slotY);
                drawTile(bufferGraphics, 1, y, x, slotX, slotY);
            }
        }
        // Drops to the tile boundary at or before the camera. getOffsetX() then equals the slot
        // just given to that tile's column, 96 in the example above.
        viewX = (screenX / tileWidth) * tileWidth;
        viewY = (screenY / tileHeight) * tileHeight;
        lastX = screenX;
        lastY = screenY;
    }
//-------------------------------------------------------------------------------    

    private void drawClipped(Graphics g, Image image, int sx, int sy, int width, int height, int transform, int dx, int dy) {
        // Pieces of zero or negative size are dropped, and oversized ones are cut to the screen
        // size before drawRegion().
        if (width <= 0 || height <= 0) {
            return;
        }
        if (width > screenWidth) {
            width = screenWidth;
        }
        if (height > screenHeight) {
            height = screenHeight;
        }
    Draw.drawRegion(g, image, sx, sy, width, height, transform, dx, dy);
    }
//------------------------------------------------------------------------------------        

    private TileMap() {
        // Set here so loadMap() can size the buffer from them on its first call.
        tileWidth = 16;
        tileHeight = 16;
    }

    public static TileMap getInstance() {
        if (instance == null) {
            instance = new TileMap();
        }
        return instance;
    }

    private void drawTile(Graphics g, int layer, int tileY, int tileX, int offsetX, int offsetY) {
        // tileY、tileX 为地图格子，offsetX、offsetY 为缓冲区坐标
        if (tileY >= 0 && tileY < mapRows && tileX >= 0 && tileX < mapCols) {
            byte z;
            if (tileX >= 0 && tileY >= 0 && tileX < mapCols && tileY < mapRows) {
                // Layer 0 reads the even byte of a cell and layer 1 the odd byte.
                switch (layer) {
                    case 0:
                        z = tileData[(tileY * mapCols + tileX) << 1];
                        break;
                    case 1:
                        z = tileData[((tileY * mapCols + tileX) << 1) + 1];
                        break;
                    default:
                        z = 0;
                        break;
                }
            } else {
                z = 0;
            }
            // The low 6 bits give tile 0..63. The full byte still goes to getTransform() for the
            // flip bits.
            byte tile = (byte) (z & 0x3f);
            switch (layer) {
                case 0:
                    if (tile == 63) {// 空瓦块填黑
                        g.setColor(0x000000);
                        Draw.fillRect(
                                g,
                                0,
                                offsetX,
                                offsetY,
                                tileWidth,
                                tileHeight);
                        return;
                    }
                    // Tiles are numbered row by row across the image. With baseCols 8, tile 19 is
                    // column 3, row 2, so its source is (48, 32).
                    int dataX = tile % baseCols * tileWidth;
                    int dataY = tile / baseCols * tileHeight;
                    Draw.drawRegion(
                            g,
                            this.baseImage,
                            dataX,
                            dataY,
                            tileWidth,
                            tileHeight,
                            getTransform(z),
                            offsetX,
                            offsetY);
                    return;
                case 1:
                    // Leaving the slot alone lets the base tile drawn just before show through.
                    if (tile != 63) {// 空瓦块不绘制
                        int imageX = tile % overlayCols * tileWidth;
                        int imageY = tile / overlayCols * tileHeight;
                        Draw.drawRegion(
                                g,
                                this.overlayImage,
                                imageX,
                                imageY,
                                tileWidth,
                                tileHeight,
                                getTransform(z),
                                offsetX,
                                offsetY);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void loadMap() {
        // baseName, overlayName and mapId must be set before this call. The images load first
        // because the end of the method reads their widths.
        this.baseImage = ImageLoader.load("/map/" + this.baseName);
        this.overlayImage = ImageLoader.load("/map/" + this.overlayName);

        // The buffer is made once and reused for later maps.
        if (this.buffer == null) {
            int marginCols = 2;
            int marginRows = 2;
            this.screenWidth = 240;
            this.screenHeight = 320;
            // (240 + 8) / 16 + 2 = 17 columns and (320 + 8) / 16 + 2 = 22 rows, so the buffer is
            // 272x352 with 32-pixel margins.
            this.bufferCols = (this.screenWidth + (TileMap.tileWidth >> 1)) / TileMap.tileWidth + marginCols;
            this.bufferRows = (this.screenHeight + (TileMap.tileHeight >> 1)) / TileMap.tileHeight + marginRows;
            this.bufferWidth = this.bufferCols * TileMap.tileWidth;
            this.bufferHeight = this.bufferRows * TileMap.tileHeight;
            this.marginX = marginCols * TileMap.tileWidth;
            this.marginY = marginRows * TileMap.tileHeight;
            this.buffer = Image.createImage(this.bufferWidth,   this.bufferHeight);
            this.bufferGraphics = this.buffer.getGraphics();
        }
        // Makes the next scrollTo() rebuild the buffer from the new map.
        this.dirty = true;
        String path = "/map/m" + mapId + ".m";
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            // Layout: column count, row count, then two tile bytes per cell and one attribute byte
            // per cell. A 20x30 map reads 1200 tile bytes and 600 attribute bytes and measures
            // 320x480 pixels.
            this.mapCols = stream.readByte() & 0xff;
            this.mapRows = stream.readByte() & 0xff;
            tileWidth = 16;
            tileHeight = 16;
            this.pixelWidth = tileWidth * this.mapCols;
            this.pixelHeight = tileHeight * this.mapRows;
            // Multiplication binds tighter than the shift, so this is (mapCols * mapRows) << 1,
            // two bytes per cell.
            this.tileData = new byte[this.mapCols * this.mapRows << 1];
            this.attributes = new byte[this.mapCols * this.mapRows];
            stream.readFully(this.tileData);
            stream.readFully(this.attributes);
            stream.close();
        } catch (Exception e) {}
        // An exception while reading is caught with nothing done, so fields assigned before it
        // keep their new values. These counts divide by a fixed 16, equal to tileWidth as set
        // above.
        this.baseCols = this.baseImage.getWidth() / 16;
        this.overlayCols = this.overlayImage.getWidth() / 16;
    }

    /**
     * x and y are tile cells. Cells outside the map give -2 instead of an index error.
     */
    public final byte getAttribute(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
            return attributes[mapCols * y + x];
        }
        return -2;
    }
}
