/*
 * Loads a level's tile and attribute maps and renders the visible part at a scroll offset in
 * 24-pixel cells. Both maps use the same layout: a grid of block ids, mapWidth by mapHeight, each
 * id selecting 64 bytes (8x8) in a block table; a row of blocks starts every 1 << tileShift
 * entries. drawMap resolves tile images through this layout and getAttribute resolves attribute
 * values for a fixed-point position. loadLevel must run before either, since it fills all the
 * static tables.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private static byte[] tileMap;
    private static byte[] blockTiles;
    private static byte[] attrMap;
    private static byte[] attrValues;
    public static Image tileImage;
    private static short[] tileXs = null;
    private static short[] tileYs = null;
    public static int scrollX = 0;
    public static int scrollY = 0;
    private static int animTimer = 1000;

    public static final void loadLevel(int mapIndex, int imageIndex, int detail) throws Exception {
        tileImage = GameData.tileSets[imageIndex].image;
        byte[] data = RaceGame.levelData[mapIndex];

        // Header bytes: width and height in blocks, then the row shift; unpacking starts after
        // them.
        GameData.mapWidth = data[0];
        GameData.mapHeight = data[1];
        GameData.tileShift = data[2];

        tileMap = new byte[GameData.mapWidth * GameData.mapHeight];
        int pos = GameData.unpack(data, 3, tileMap);

        // Each table is preceded by a count byte, read unsigned, giving how many 64-byte blocks
        // follow.
        int tileCount = data[pos++] & 0xFF;
        blockTiles = new byte[tileCount * 8 * 8];
        pos = GameData.unpack(data, pos, blockTiles);

        attrMap = new byte[GameData.mapWidth * GameData.mapHeight];
        pos = GameData.unpack(data, pos, attrMap);

        int attrCount = data[pos++] & 0xFF;
        attrValues = new byte[attrCount * 8 * 8];
        GameData.unpack(data, pos, attrValues);

        // The tile image is cut into 24-pixel cells numbered row by row; with a 96-pixel-wide
        // image tile 5 is at (24, 24).
        int tilesX = tileImage.getWidth() / 24;
        int tilesY = tileImage.getHeight() / 24;

        if (tilesX <= 0 || tilesY <= 0) {
            throw new IllegalArgumentException("Bad dimensions");
        }

        tileXs = new short[tilesX * tilesY];
        tileYs = new short[tilesX * tilesY];

        int idx = 0;
        for (int row = 0; row < tilesY; row++) {
            for (int col = 0; col < tilesX; col++) {
                tileXs[idx] = (short)(col * 24);
                tileYs[idx] = (short)(row * 24);
                idx++;
            }
        }
    }

    public static final void drawMap(Graphics g) {
        // The first column and row are the ones holding the scroll position; drawX and drawY are
        // their negative sub-tile offsets.
        int startCol = scrollX / 24;
        int startRow = scrollY / 24;
        if (startCol < 0) {
            startCol = 0;
        }

        if (startRow < 0) {
            startRow = 0;
        }

        int drawX = startCol * 24 - scrollX;
        int drawY = startRow * 24 - scrollY;
        int row = startRow;

        while (drawY < 208) {
            int mapCol = startCol;
            int mapRow = row >> 3;
            // The map is stored in 8x8 blocks; each block entry selects 64 tile indices
            int idx = (startCol >> 3) + (mapRow << GameData.tileShift);
            // Example: row 19 is in block row 2 at inner row 3, so rowOffset is 24 and a tile is
            // block id * 64 + 24 + column % 8.
            int baseOffset = tileMap[idx] << 6;
            int rowOffset = (row & 7) << 3;
            int screenX = drawX;

            while (screenX < 176) {
                int colIdx = mapCol & 7;
                int tileIdx = baseOffset + colIdx + rowOffset;
                int tileValue = blockTiles[tileIdx];

                // Animated tiles switch to their alternate frame for half of the cycle
                if (animTimer >= 500 && tileValue >= 68 && tileValue <= 73) {
                    tileValue += 49;
                }

                // The clip limits drawing to this cell, and the image is shifted so the chosen
                // tile lands in it.
                g.setClip(screenX, drawY, 24, 24);
                g.drawImage(tileImage, screenX - tileXs[tileValue], drawY - tileYs[tileValue], Graphics.LEFT | Graphics.TOP);

                // Only when another column still fits in this row (screenX + 24 < 176).
                if (colIdx == 7 && screenX < 152) {
                    // Crossing into the next 8-tile block, where the screen row goes on, means
                    // reading the next block id along the same block row.
                    baseOffset = tileMap[++idx] << 6;
                }

                mapCol++;
                screenX += 24;
            }

            row++;
            drawY += 24;
        }

        // Starting at 1000 the timer reads 1000 down to 520 over seven frames (alternate tiles),
        // then 440 down to 40, and is then raised by 920.
        if (animTimer > 80) {
            animTimer -= 80;
        } else {
            animTimer += 920;
        }
    }

    /**
     * Returns 1 for any position off the map.
     */
    public static final int getAttribute(int px, int py) {
        // Positions are fixed-point with 12 fractional bits
        int col = px >> 12;
        int row = py >> 12;

        if (col >= 0 && col < GameData.mapWidth << 3) {
            if (row < 0 || row >= GameData.mapHeight << 3) {
                return 1;
            }

            int mapIdx = (col >> 3) + ((row >> 3) << GameData.tileShift);
            int attrBase = (attrMap[mapIdx] << 6) + (col & 7) + ((row & 7) << 3);
            return attrValues[attrBase];
        }
        return 1;
    }
}
