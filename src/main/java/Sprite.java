import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    /** PNG signature bytes (89 50 4E 47 0D 0A 1A 0A). */
    protected static final byte[] pngSignature = {
        -119,
        80,
        78,
        71,
        13,
        10,
        26,
        10
    };
    /** IHDR chunk type tag. */
    protected static final byte[] ihdrTag = {
        73,
        72,
        68,
        82
    };  // "IHDR"
    /** PLTE (palette) chunk type tag. */
    protected static final byte[] plteTag = {
        80,
        76,
        84,
        69
    };      // "PLTE"
    /** tRNS (transparency) chunk type tag. */
    protected static final byte[] trnsTag = {
        116,
        82,
        78,
        83
    };      // "tRNS"
    /** IDAT (image data) chunk type tag. */
    protected static final byte[] idatTag = {
        73,
        68,
        65,
        84
    };      // "IDAT"
    /** IHDR payload after width and height: bit depth, color type, compression, filter, interlace. */
    protected static final byte[] colorTypeBytes;
    /** Entire IEND chunk (length + type + CRC). */
    protected static final byte[] iendChunk;
    /** zlib header + final-block flag (0x78, 0x9C, 0x01). */
    static final byte[] zlibHeader;
    /** Shared output buffer for PNG encoding. */
    static byte[] outBuffer;
    /** Current write position within outBuffer. */
    static int outPos;
    /** Start offset of the current chunk type within outBuffer (start of the CRC range). */
    static int idatStart;
    /** Module whose image is currently being encoded. */
    static int frameIndex;
    /** Pre-computed CRC-32 lookup table (256 entries). */
    public static int[] crcTable;
    /** Index of the next precomputed CRC to write for the current image. */
    static int chunkStep;
    /** Palette index of the image currently being encoded. */
    int frameSlot;
    /** Cache slot for persistent image caching. */
    int cacheSlot = -1;
    /** Per-slot cache keys: (paletteIndex << 10) | moduleIndex. */
    static short[][] cacheKeys;
    /** Per-slot cache write index (circular buffer). */
    static int[] cacheHead;
    /** Per-slot cache capacity. */
    static int[] cacheSize;
    /** Per-slot owner sprite of each cache entry, used to evict it. */
    static Sprite[][] cacheOwners;
    /** Width computed by the last text measurement. */
    static int textWidth;
    /** Height computed by the last text measurement. */
    static int textHeight;
    static byte[] sharedBytes;
    private byte[] charMap = sharedBytes;
    /** Hashed character table: each row holds (code, frame) pairs. */
    private short[][] charMapShort;
    private short shortMapCount;
    private int lineSpacing;
    private int lineHeight;
    private int ascent;
    private int descent;
    private int spaceWidth;
    int letterSpacing;
    private int baseHeight;
    /** Current underline toggle state (from \_ markup). */
    private boolean underline = false;
    /** Current italic toggle state (from \^ markup). */
    private boolean italic = false;
    private int[] boundsBuffer = new int[4];
    /** Line wrap data: [lineCount, (endIndex, lineWidth) per line]. */
    static short[] lineBreaks;
    /** Start index of the current line being drawn in drawLines. */
    static int lineStart;
    /** End index of the current line being drawn in drawLines. */
    static int lineEnd;
    /** Palette saved before markup changes (restored after drawing text). */
    int savedFrame;
    /** Recorded draw operations: source object per layer and entry. */
    Object[][] frameImages;
    short[][] frameX;
    short[][] frameY;
    short[][] frameW;
    short[][] frameH;
    short[][] frameAnchorX;
    short[][] frameAnchorY;
    int[][] frameFlags;
    static int recordCount;
    static int cacheEnabled;
    static int buildMode;
    static int[] rgbBuffer;
    static short[] shortBuffer;
    static byte[] byteBuffer;
    static int[] intBuffer;
    int moduleCount;
    byte[] moduleOffsetX;
    byte[] moduleOffsetY;
    short[] moduleOffsetXS;
    short[] moduleOffsetYS;
    short[] moduleBoundsX;
    short[] moduleBoundsY;
    short[] moduleWidthsS;
    short[] moduleHeightsS;
    byte[] moduleWidths;
    byte[] moduleHeights;
    short[] polyCoords;
    short[] polyIndex;
    byte[] frameModuleCount;
    short[] frameStart;
    byte[] frameRects;
    short[] frameRectsS;
    byte[] frameCollRects;
    short[] frameCollRectsS;
    byte[] frameExtra;
    short[] frameExtraS;
    short[] frameExtraStart;
    byte[] frameModulesPacked;
    byte[] fmModules;
    short[] fmOffsetXS;
    short[] fmOffsetYS;
    byte[] fmOffsetX;
    byte[] fmOffsetY;
    byte[] fmPalettes;
    byte[] fmFlags;
    byte[] animLengths;
    short[] animStart;
    byte[] aframesPacked;
    byte[] aframeFrames;
    byte[] aframeTimes;
    short[] aframeOffXS;
    short[] aframeOffYS;
    byte[] aframeOffX;
    byte[] aframeOffY;
    byte[] aframeFlags;
    short[][] cacheMaps;
    private int currentCache;
    /** Raw image data (PNG file bytes or encoded module pixels). */
    byte[] pngData;
    /** Per-module offsets into pngData (short form). */
    short[] crcOffsets;
    /** Per-module offsets into pngData (int form). */
    int[] crcOffsetsInt;
    int bsFlags;
    short[][] palettes16;
    int[][] palettes32;
    byte[] paletteBytes;
    /** Number of color palette variants available for this sprite. */
    int paletteCount;
    int colorCount;
    private int currentBuildIndex;
    boolean hasAlpha;
    short dataFormat;
    int bitMask;
    int bitShift;
    short[][][] cache16Frames;
    Image[][][] imageFrames;
    int[][][] cacheRgb;
    Image[][] images;
    Image[] cacheImages;
    int[] crcStored;
    int[] crcChecks;
    int[] crcFrameSizes;
    int[] crcValues;
    int[] crcSums;
    static int imageCount;
    static int imageBytes;
    static final int[] flipMap = {
        0,
        2,
        1,
        3,
        5,
        7,
        4,
        6
    };
    byte[] moduleTypes;
    byte[] moduleColorsB;
    int[] moduleColors;
    byte[] moduleVisible;
    static int cacheCount;
    static int clipMinX;
    static int clipMinY;
    static int clipMaxX;
    static int clipMaxY;
    static int[] boundsTmp;

    static {
        byte[] iendBytes = {'I', 'E', 'N', 'D'};             // IEND chunk type
        byte[] ihdrBytes = {8, 6, 0, 0, 0};             // IHDR: 8 bits, RGBA
        colorTypeBytes = new byte[]{8, 3, 0, 0, 0};    // IHDR: 8 bits, color type 3 (indexed), compress, filter, interlace
        iendChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};  // end chunk
        zlibHeader = new byte[]{120, -100, 1};      // zlib header + stored final block
        crcTable = new int[256];
        initCrcTable();
        lineStart = -1;
        lineEnd = -1;
        recordCount = -1;
        cacheEnabled = -1;
        buildMode = 0;
        boundsTmp = new int[4];
    }

    final void load(byte[] data, int offset) {
        loadSprite(data, offset, 16777215, 1, null);
    }

    private int loadModules(int pos, byte[] data) {
        moduleCount = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        if (GameConfig.logLoading) {
            System.out.println((new StringBuffer()).append("nModules = ").append(moduleCount).toString());
        }

        if (moduleCount > 0) {
            if ((GameConfig.byteModuleOffsets || GameConfig.shortModuleOffsets)
                    && (!GameConfig.useBsFlags || (bsFlags & 34) != 0)) {
                if (GameConfig.shortModuleOffsets) {
                    moduleOffsetXS = new short[moduleCount];
                    moduleOffsetYS = new short[moduleCount];
                } else {
                    moduleOffsetX = new byte[moduleCount];
                    moduleOffsetY = new byte[moduleCount];
                }
            }

            if (GameConfig.shortModuleSizes) {
                moduleWidthsS = new short[moduleCount];
                moduleHeightsS = new short[moduleCount];
            } else {
                moduleWidths = new byte[moduleCount];
                moduleHeights = new byte[moduleCount];
            }

            int polyCount = 0;
            int polyWords = 0;
            Object[] polyData = null;
            moduleTypes = new byte[moduleCount];
            if (GameConfig.typedModules) {
                if (GameConfig.byteModuleColors) {
                    moduleColorsB = new byte[moduleCount];
                } else {
                    moduleColors = new int[moduleCount];
                }
            }

            int hasColor = 0;
            int hasOffset = 0;
            int hasSize = 0;
            int hasPolyTwo = 0;
            int hasPolyFour = 0;

            for (int m = 0; m < moduleCount; m++) {
                int twoCoords = 0;
                int fourCoords = 0;

                if (GameConfig.typedModules) {
                    if ((data[pos] & 255) == 0) {
                        pos++;
                        moduleTypes[m] = 0;
                        hasColor = 0;
                        hasOffset = 1;
                        hasSize = 1;
                    } else if ((data[pos] & 255) == 255) {
                        pos++;
                        moduleTypes[m] = 1;
                        hasColor = 1;
                        hasOffset = 0;
                        hasSize = 1;
                    } else if ((data[pos] & 255) == 254) {
                        pos++;
                        moduleTypes[m] = 2;
                        hasColor = 1;
                        hasOffset = 0;
                        hasSize = 1;
                    } else if ((data[pos] & 255) == 253) {
                        pos++;
                        moduleTypes[m] = 5;
                        hasColor = 0;
                        hasOffset = 0;
                        hasSize = 1;
                    } else if ((data[pos] & 255) == 252) {
                        pos++;
                        moduleTypes[m] = 3;
                        hasColor = 1;
                        hasOffset = 0;
                        hasSize = 1;
                        twoCoords = 1;
                    } else if ((data[pos] & 255) == 251) {
                        pos++;
                        moduleTypes[m] = 4;
                        hasColor = 1;
                        hasOffset = 0;
                        hasSize = 1;
                        twoCoords = 1;
                    } else if ((data[pos] & 255) == 250) {
                        pos++;
                        moduleTypes[m] = 6;
                        hasColor = 1;
                        hasOffset = 0;
                        hasSize = 0;
                        fourCoords = 1;
                    } else if ((data[pos] & 255) == 249) {
                        pos++;
                        moduleTypes[m] = 7;
                        hasColor = 1;
                        hasOffset = 0;
                        hasSize = 0;
                        fourCoords = 1;
                    }
                } else if ((data[pos] & 255) == 0) {
                    pos++;
                    moduleTypes[m] = 0;
                    hasColor = 0;
                    hasOffset = 1;
                    hasSize = 1;
                }

                if (hasColor != 0) {
                    if (GameConfig.byteModuleColors) {
                        moduleColorsB[m] = data[pos++];
                        pos += 3;
                    } else {
                        moduleColors[m] = (data[pos++] & 255)
                                + ((data[pos++] & 255) << 8)
                                + ((data[pos++] & 255) << 16)
                                + ((data[pos++] & 255) << 24);
                    }
                }

                if (hasOffset != 0) {
                    if (GameConfig.byteModuleOffsets) {
                        if (!GameConfig.useBsFlags || (bsFlags & 2) != 0) {
                            moduleOffsetX[m] = data[pos++];
                            moduleOffsetY[m] = data[pos++];
                        }
                    } else if (GameConfig.shortModuleOffsets
                            && (!GameConfig.useBsFlags || (bsFlags & 32) != 0)) {
                        moduleOffsetXS[m] = (short) ((data[pos++] & 255)
                                + ((data[pos++] & 255) << 8));
                        moduleOffsetYS[m] = (short) ((data[pos++] & 255)
                                + ((data[pos++] & 255) << 8));
                    }
                }

                if (hasSize != 0) {
                    if (GameConfig.shortModuleSizes) {
                        if (GameConfig.useBsFlags && (bsFlags & 16) == 0) {
                            moduleWidthsS[m] = (short) (data[pos++] & 255);
                            moduleHeightsS[m] = (short) (data[pos++] & 255);
                        } else {
                            moduleWidthsS[m] = (short) ((data[pos++] & 255)
                                    + ((data[pos++] & 255) << 8));
                            moduleHeightsS[m] = (short) ((data[pos++] & 255)
                                    + ((data[pos++] & 255) << 8));
                        }
                    } else {
                        moduleWidths[m] = data[pos++];
                        moduleHeights[m] = data[pos++];
                    }
                }

                if (twoCoords != 0) {
                    if (polyData == null) {
                        polyData = new Object[moduleCount];
                    }
                    short[] coords = new short[2];
                    coords[0] = (short) ((data[pos++] & 255)
                            + ((data[pos++] & 255) << 8));
                    coords[1] = (short) ((data[pos++] & 255)
                            + ((data[pos++] & 255) << 8));
                    polyData[m] = coords;
                    polyCount++;
                    polyWords += 2;
                }

                if (fourCoords != 0) {
                    if (polyData == null) {
                        polyData = new Object[moduleCount];
                    }
                    short[] coords = new short[4];
                    coords[0] = (short) ((data[pos++] & 255)
                            + ((data[pos++] & 255) << 8));
                    coords[1] = (short) ((data[pos++] & 255)
                            + ((data[pos++] & 255) << 8));
                    coords[2] = (short) ((data[pos++] & 255)
                            + ((data[pos++] & 255) << 8));
                    coords[3] = (short) ((data[pos++] & 255)
                            + ((data[pos++] & 255) << 8));
                    polyData[m] = coords;
                    polyCount++;
                    polyWords += 4;
                }
            }

            if (polyCount > 0) {
                polyCoords = new short[polyWords];
                polyIndex = new short[polyCount << 1];
                int polyIdx = 0;
                short coordPos = 0;
                for (short mod = 0; mod < moduleCount; mod++) {
                    int count;
                    if (moduleTypes[mod] == 3 || moduleTypes[mod] == 4) {
                        count = 2;
                    } else if (moduleTypes[mod] == 6 || moduleTypes[mod] == 7) {
                        count = 4;
                    } else {
                        count = -1;
                    }

                    if (count > 0) {
                        polyIndex[(polyIdx << 1) + 0] = mod;
                        polyIndex[(polyIdx << 1) + 1] = coordPos;
                        for (int k = 0; k < count; k++) {
                            polyCoords[coordPos++] = ((short[]) polyData[mod])[k];
                        }
                        polyData[mod] = null;
                        polyIdx++;
                    }
                }
            }
        }

        if (GameConfig.moduleUsage) {
            moduleVisible = new byte[moduleCount];
            if (GameConfig.logLoading) {
                System.out.println((new StringBuffer()).append("Module usage... offset = ").append(pos).append(" _nModules = ").append(moduleCount).toString());
            }
            if (!GameConfig.useBsFlags || (bsFlags & 1073741824) != 0) {
                System.arraycopy(data, pos, moduleVisible, 0, moduleCount);
                pos += moduleCount;
            }
            if (GameConfig.logLoading) {
                System.out.println("...Module usage");
            }
        }

        return pos;
    }

    private int loadFrameModules(int pos, byte[] data) {
        short count = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        if (GameConfig.logLoading) {
            System.out.println((new StringBuffer()).append("nFModules = ").append((int) count).toString());
        }
        if (count <= 0) {
            return pos;
        }

        if (GameConfig.packedFrameData) {
            frameModulesPacked = new byte[count << 2];
            System.arraycopy(data, pos, frameModulesPacked, 0, frameModulesPacked.length);
            pos += frameModulesPacked.length;
        } else {
            fmModules = new byte[count];
            if (GameConfig.shortFModuleOffsets) {
                fmOffsetXS = new short[count];
                fmOffsetYS = new short[count];
            } else {
                fmOffsetX = new byte[count];
                fmOffsetY = new byte[count];
            }
            fmFlags = new byte[count];
            if (GameConfig.fmodulePalettes && (!GameConfig.useBsFlags || (bsFlags & 16384) != 0)) {
                fmPalettes = new byte[count];
            }

            for (int i = 0; i < count; i++) {
                fmModules[i] = data[pos++];
                if (GameConfig.shortFModuleOffsets) {
                    if (GameConfig.useBsFlags && (bsFlags & 1024) == 0) {
                        fmOffsetXS[i] = (short) data[pos++];
                        fmOffsetYS[i] = (short) data[pos++];
                    } else {
                        fmOffsetXS[i] = (short) ((data[pos++] & 255)
                                + ((data[pos++] & 255) << 8));
                        fmOffsetYS[i] = (short) ((data[pos++] & 255)
                                + ((data[pos++] & 255) << 8));
                    }
                } else {
                    fmOffsetX[i] = data[pos++];
                    fmOffsetY[i] = data[pos++];
                }
                if (GameConfig.fmodulePalettes && (!GameConfig.useBsFlags || (bsFlags & 16384) != 0)) {
                    fmPalettes[i] = data[pos++];
                }
                fmFlags[i] = data[pos++];
            }
        }
        return pos;
    }

    private int loadFrames(int pos, byte[] data) {
        if (GameConfig.frameExtras && (bsFlags & 32768) != 0) {
            short size = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if ((bsFlags & 1024) == 0) {
                frameExtra = new byte[size << 2];
                System.arraycopy(data, pos, frameExtra, 0, size << 2);
                pos += size << 2;
            } else {
                frameExtraS = new short[size << 2];
                pos = readShorts(data, pos, frameExtraS, 0, size << 2, false);
            }
        }

        short frames = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        if (GameConfig.logLoading) {
            System.out.println((new StringBuffer()).append("nFrames = ").append(frames).append("    @ offset ").append(pos - 2).toString());
        }

        if (frames <= 0) {
            return pos;
        }

        frameModuleCount = new byte[frames];
        frameStart = new short[frames];
        short runningStart = 0;
        if (GameConfig.frameExtras && (bsFlags & 32768) != 0) {
            frameExtraStart = new short[frames + 1];
        }
        short runningOffset = 0;
        int i;

        for (i = 0; i < frames; i++) {
            if (GameConfig.logLoading) {
                System.out.println((new StringBuffer()).append("    ").append(i).append("    @ offset ").append(pos).toString());
            }
            frameModuleCount[i] = data[pos++];
            if (!GameConfig.noCountPadding) {
                pos++;
            }
            if (GameConfig.computeFrameStarts) {
                frameStart[i] = runningStart;
                runningStart += frameModuleCount[i] & 255;
            } else {
                frameStart[i] = (short) ((data[pos++] & 255)
                        + ((data[pos++] & 255) << 8));
            }
            if (GameConfig.frameExtras && (bsFlags & 32768) != 0 && (bsFlags & 32768) != 0) {
                frameExtraStart[i] = runningOffset;
                runningOffset += data[pos++];
            }
        }

        if (GameConfig.frameExtras && (bsFlags & 32768) != 0) {
            frameExtraStart[frameExtraStart.length - 1] = runningOffset;
        }

        if (!GameConfig.noFrameRects) {
            if (GameConfig.keepFrameRects) {
                int n = frames << 2;
                if ((bsFlags & 1024) == 0) {
                    frameRects = new byte[n];
                    for (i = 0; i < n; i++) {
                        frameRects[i] = data[pos++];
                    }
                } else {
                    frameRectsS = new short[n];
                    for (i = 0; i < n; i++) {
                        frameRectsS[i] = (short) ((data[pos++] & 255)
                                + ((data[pos++] & 255) << 8));
                    }
                }
            } else if ((bsFlags & 1024) == 0) {
                pos += frames << 2;
            } else {
                pos += frames << 3;
            }
        }

        if (GameConfig.frameCollisionRects && (!GameConfig.useBsFlags || (bsFlags & 8192) != 0)) {
            int n = frames << 2;
            if ((bsFlags & 1024) == 0) {
                frameCollRects = new byte[n];
                for (i = 0; i < n; i++) {
                    frameCollRects[i] = data[pos++];
                }
            } else {
                frameCollRectsS = new short[n];
                for (i = 0; i < n; i++) {
                    frameCollRectsS[i] = (short) ((data[pos++] & 255)
                            + ((data[pos++] & 255) << 8));
                }
            }
        }

        return pos;
    }

    private int loadAFrames(int pos, byte[] data) {
        short count = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        if (GameConfig.logLoading) {
            System.out.println((new StringBuffer()).append("nAFrames = ").append(count).toString());
        }

        if (count <= 0) {
            return pos;
        }

        if (GameConfig.packedFrameData) {
            aframesPacked = new byte[count * 5];
            System.arraycopy(data, pos, aframesPacked, 0, aframesPacked.length);
            pos += aframesPacked.length;
        } else {
            aframeFrames = new byte[count];
            aframeTimes = new byte[count];
            if (GameConfig.shortAFrameOffsets) {
                aframeOffXS = new short[count];
                aframeOffYS = new short[count];
            } else {
                aframeOffX = new byte[count];
                aframeOffY = new byte[count];
            }
            aframeFlags = new byte[count];

            for (int i = 0; i < count; i++) {
                aframeFrames[i] = data[pos++];
                aframeTimes[i] = data[pos++];
                if (GameConfig.shortAFrameOffsets) {
                    if (GameConfig.useBsFlags && (bsFlags & 262144) == 0) {
                        aframeOffXS[i] = (short) data[pos++];
                        aframeOffYS[i] = (short) data[pos++];
                    } else {
                        aframeOffXS[i] = (short) ((data[pos++] & 255)
                                + ((data[pos++] & 255) << 8));
                        aframeOffYS[i] = (short) ((data[pos++] & 255)
                                + ((data[pos++] & 255) << 8));
                    }
                } else {
                    aframeOffX[i] = data[pos++];
                    aframeOffY[i] = data[pos++];
                }
                aframeFlags[i] = data[pos++];
            }
        }
        return pos;
    }

    private int loadAnims(int pos, byte[] data) {
        short count = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        if (GameConfig.logLoading) {
            System.out.println((new StringBuffer()).append("nAnims = ").append(count).toString());
        }

        if (count <= 0) {
            return pos;
        }

        animLengths = new byte[count];
        animStart = new short[count];
        short runningStart = 0;

        for (int i = 0; i < count; i++) {
            animLengths[i] = data[pos++];
            if (!GameConfig.noCountPadding) {
                pos++;
            }

            if (GameConfig.computeAnimStarts) {
                animStart[i] = runningStart;
                runningStart += animLengths[i] & 255;
            } else {
                animStart[i] = (short) ((data[pos++] & 255)
                        + ((data[pos++] & 255) << 8));
            }
        }

        return pos;
    }

    private void loadSprite(byte[] data, int offset, int ditherArg, int errorArg, Image initialImages) {
        try {
            if (data == null) return;
            if (GameConfig.logLoading) {
                System.out.println((new StringBuffer()).append("ASprite.Load(").append(data.length).append(" bytes, ").append(offset).append(")...").append(this).toString());
            }
            if (!GameConfig.skipGc) {
                System.gc();
            }

            short version = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            if (GameConfig.logLoading) {
                System.out.println((new StringBuffer()).append("bs_version = 0x").append(Integer.toHexString(version)).toString());
            }

            bsFlags = (data[offset++] & 255) + ((data[offset++] & 255) << 8) + ((data[offset++] & 255) << 16) + ((data[offset++] & 255) << 24);
            if (GameConfig.logLoading) {
                System.out.println((new StringBuffer()).append("bs_flags = 0x").append(Integer.toHexString(bsFlags)).toString());
            }

            int end;
            if (GameConfig.columnLayout) {
                end = loadModuleData(offset, data);
                end = loadFrameModuleData(end, data);
                end = loadFrameData(end, data);
                end = readAFrameData(end, data);
                end = loadAnimData(end, data);
            } else {
                end = loadModules(offset, data);
                end = loadFrameModules(end, data);
                end = loadFrames(end, data);
                end = loadAFrames(end, data);
                end = loadAnims(end, data);
            }

            if (moduleCount <= 0) {
                if (GameConfig.logWarnings) {
                    System.out.println((new StringBuffer()).append("WARNING: sprite with num modules = ").append(moduleCount).toString());
                }
                if (!GameConfig.skipGc) System.gc();
                return;
            }

            if (GameConfig.modulePixels && (!GameConfig.useBsFlags || (bsFlags & 16777216) != 0)) {
                end = loadPixelData(end, data, ditherArg, errorArg);
            }

            if (GameConfig.pngSheet && (!GameConfig.useBsFlags || (bsFlags & 536870912) != 0)) {
                loadPngData(end, data, ditherArg);
            }

            if (GameConfig.useExternalImages) {
                cacheImages = new Image[GameConfig.maxPalettes];
                cacheImages[0] = initialImages;
            }

            if (GameConfig.moduleMaps) {
                cacheMaps = new short[GameConfig.moduleMapCount][];
                currentCache = -1;
            }

            if (GameConfig.pngModuleImages && !GameConfig.usePrecomputedCrc) {
                if (GameConfig.shortPixels) palettes16 = null;
                else palettes32 = null;
            }

            if (GameConfig.logLoading) System.out.println("--- ok");
            if (!GameConfig.skipGc) System.gc();
        } catch (Exception ex) {
            if (GameConfig.logWarnings) {
                new StringBuffer().append("ASprite.Load().").append(ex);
            }
            throw new RuntimeException(ex.toString());
        }
    }

    private void setCurrentCache(int index) {
        if (GameConfig.moduleMaps) {
            currentCache = index;
        }
    }

    private int getCurrentCache() {
        if (GameConfig.moduleMaps) {
            return currentCache;
        }
        return -1;
    }

    final int getAFrameTime(int anim, int frame) {
        if (GameConfig.packedFrameData) {
            return aframesPacked[(animStart[anim] + frame) * 5 + 1] & 255;
        }
        return aframeTimes[animStart[anim] + frame] & 255;
    }

    final int getAnimLength(int anim) {
        return animLengths[anim] & 255;
    }

    private int getFrameModuleCount(int frame) {
        return frameModuleCount[frame] & 255;
    }

    final int getModuleWidth(int module) {
        if (GameConfig.moduleBounds && cacheCount != 0) {
            return moduleBoundsX[module] & 65535;
        }
        if (GameConfig.shortModuleSizes) {
            return moduleWidthsS[module] & 65535;
        }
        return moduleWidths[module] & 255;
    }

    final int getModuleHeight(int module) {
        if (GameConfig.moduleBounds && cacheCount != 0) {
            return moduleBoundsY[module] & 65535;
        }
        if (GameConfig.shortModuleSizes) {
            return moduleHeightsS[module] & 65535;
        }
        return moduleHeights[module] & 255;
    }

    private int readModuleWidth(int module) {
        if (GameConfig.shortModuleSizes) {
            return moduleWidthsS[module] & 65535;
        }
        return moduleWidths[module] & 255;
    }

    private int readModuleHeight(int module) {
        if (GameConfig.shortModuleSizes) {
            return moduleHeightsS[module] & 65535;
        }
        return moduleHeights[module] & 255;
    }

    final int getFrameOffX(int aframe) {
        if (GameConfig.shortAFrameOffsets) {
            return aframeOffXS[aframe];
        }
        return aframeOffX[aframe];
    }

    final int getFrameOffY(int aframe) {
        if (GameConfig.shortAFrameOffsets) {
            return aframeOffYS[aframe];
        }
        return aframeOffY[aframe];
    }

    private int getGlyphOffX(int fmodule) {
        if (GameConfig.shortFModuleOffsets) {
            return fmOffsetXS[fmodule];
        }
        return fmOffsetX[fmodule];
    }

    private int getGlyphOffY(int fmodule) {
        if (GameConfig.shortFModuleOffsets) {
            return fmOffsetYS[fmodule];
        }
        return fmOffsetY[fmodule];
    }

    final int getFrameWidth(int frame) {
        if (GameConfig.keepFrameRects) {
            if (frameRects != null) {
                return frameRects[(frame << 2) + 2] & 255;
            }
            return frameRectsS[(frame << 2) + 2] & 65535;
        }
        measureBounds(boundsTmp, frame, 0, 0, 0);
        return boundsTmp[2] - boundsTmp[0];
    }

    final int getFrameHeight(int frame) {
        if (GameConfig.keepFrameRects) {
            if (frameRects != null) {
                return frameRects[(frame << 2) + 3] & 255;
            }
            return frameRectsS[(frame << 2) + 3] & 65535;
        }
        measureBounds(boundsTmp, frame, 0, 0, 0);
        return boundsTmp[3] - boundsTmp[1];
    }

    private int getModuleOffX(int frameIdx, int extra) {
        if (GameConfig.packedFrameData) {
            int idx = (frameStart[frameIdx] + extra) << 2;
            return frameModulesPacked[idx + 1];
        }
        return getGlyphOffX(frameStart[frameIdx] + extra);
    }

    private int getModuleOffY(int frameIdx, int extra) {
        if (GameConfig.packedFrameData) {
            int idx = (frameStart[frameIdx] + extra) << 2;
            return frameModulesPacked[idx + 2];
        }
        return getGlyphOffY(frameStart[frameIdx] + extra);
    }

    final int getAFrameFrame(int anim, int frame) {
        if (GameConfig.packedFrameData) {
            int idx = (animStart[anim] + frame) * 5;
            int flags = aframesPacked[idx] & 255;
            if (GameConfig.extendedFrames) {
                flags |= (aframesPacked[idx + 4] & 192) << 2;
            }
            return flags;
        }
        int idx = animStart[anim] + frame;
        int flags = aframeFrames[idx] & 255;
        if (GameConfig.extendedFrames) {
            flags |= (aframeFlags[idx] & 192) << 2;
        }
        return flags;
    }

    private void measureBounds(int[] bounds, int frame, int x, int y, int flags) {
        clipMinX = Integer.MAX_VALUE;
        clipMinY = Integer.MAX_VALUE;
        clipMaxX = Integer.MIN_VALUE;
        clipMaxY = Integer.MIN_VALUE;
        buildMode = 1;
        drawFrameSimple(null, frame, x, y, flags);
        buildMode = 0;
        bounds[0] = clipMinX;
        bounds[1] = clipMinY;
        bounds[2] = clipMaxX;
        bounds[3] = clipMaxY;
    }

    private int getCrcOffset(int index) {
        if (GameConfig.shortDataOffsets) {
            return crcOffsets[index] & 65535;
        }
        return crcOffsetsInt[index];
    }

    private int getFrameTotal() {
        if (frameModuleCount == null) {
            return 0;
        }
        return frameModuleCount.length;
    }

    final void drawFrame(Graphics graphics, int anim, int aframe, int x, int y, int flags) {
        drawFrameFlipped(graphics, anim, aframe, x, y, flags, 0, 0);
    }

    final void drawFrameFlipped(Graphics graphics, int anim, int aframe, int x, int y, int flags, int ox, int oy) {
        if (GameConfig.packedFrameData) {
            int idx = (animStart[anim] + aframe) * 5;
            int flagsA = aframesPacked[idx] & 255;
            if (GameConfig.extendedFrames) {
                flagsA |= (aframesPacked[idx + 4] & 192) << 2;
            }
            int px;
            int py;
            if (!GameConfig.transformByDrawRegion && GameConfig.flippedModules) {
                if ((flags & 1) != 0) {
                    px = ox + aframesPacked[idx + 2];
                } else {
                    px = ox - aframesPacked[idx + 2];
                }
                if ((flags & 2) != 0) {
                    py = oy + aframesPacked[idx + 3];
                } else {
                    py = oy - aframesPacked[idx + 3];
                }
            } else {
                px = ox - aframesPacked[idx + 2];
                py = oy - aframesPacked[idx + 3];
            }
            drawFrameModules(graphics, flagsA, x - px, y - py, flags ^ aframesPacked[idx + 4] & 15, px, py);
            return;
        }

        int idx = animStart[anim] + aframe;
        int flagsB = aframeFrames[idx] & 255;
        if (GameConfig.extendedFrames) {
            flagsB |= (aframeFlags[idx] & 192) << 2;
        }
        int px;
        int py;
        if (!GameConfig.transformByDrawRegion && GameConfig.flippedModules) {
            if ((flags & 1) != 0) {
                px = ox + getFrameOffX(idx);
            } else {
                px = ox - getFrameOffX(idx);
            }
            if ((flags & 2) != 0) {
                py = oy + getFrameOffY(idx);
            } else {
                py = oy - getFrameOffY(idx);
            }
        } else {
            px = ox - getFrameOffX(idx);
            py = oy - getFrameOffY(idx);
        }
        drawFrameModules(graphics, flagsB, x - px, y - py, flags ^ aframeFlags[idx] & 15, px, py);
    }

    final void drawFrameSimple(Graphics graphics, int frame, int x, int y, int flags) {
        drawFrameModules(graphics, frame, x, y, flags, 0, 0);
    }

    private void drawFrameModules(Graphics graphics, int frame, int x, int y, int flags, int ox, int oy) {
        int count = frameModuleCount[frame] & 255;
        for (int i = 0; i < count; i++) {
            drawModule(graphics, frame, i, x, y, flags, ox, oy);
        }
    }

    private void drawModule(Graphics graphics, int frame, int index, int x, int y, int flags, int ox, int oy) {
        int idx;
        int fmFlag;
        int module;
        if (GameConfig.packedFrameData) {
            idx = (frameStart[frame] + index) << 2;
            fmFlag = frameModulesPacked[idx + 3] & 255;
            module = frameModulesPacked[idx] & 255;
        } else {
            idx = frameStart[frame] + index;
            fmFlag = fmFlags[idx] & 255;
            module = fmModules[idx] & 255;
        }
        if (GameConfig.extendedModules) {
            module |= (fmFlag & 192) << 2;
        }
        if (GameConfig.fmodulePalettes && (!GameConfig.useBsFlags || (bsFlags & 16384) != 0)) {
            currentBuildIndex = fmPalettes[idx] & 255;
        }

        int px;
        int py;
        if (GameConfig.packedFrameData) {
            if (!GameConfig.transformByDrawRegion && GameConfig.rotatedModules && (flags & 4) != 0) {
                if (GameConfig.nestedFrames && (fmFlag & 16) != 0) {
                    if (!GameConfig.transformByDrawRegion && GameConfig.flippedModules) {
                        if ((flags & 1) != 0) {
                            py = y - frameModulesPacked[idx + 1];
                        } else {
                            py = y + frameModulesPacked[idx + 1];
                        }
                        if ((flags & 2) != 0) {
                            px = x - frameModulesPacked[idx + 2];
                        } else {
                            px = x + frameModulesPacked[idx + 2];
                        }
                    } else {
                        py = y + frameModulesPacked[idx + 1];
                        px = x + frameModulesPacked[idx + 2];
                    }
                } else if (!GameConfig.transformByDrawRegion && GameConfig.flippedModules) {
                    if ((flags & 1) != 0) {
                        py = y - (frameModulesPacked[idx + 1] + getModuleWidth(module));
                    } else {
                        py = y + frameModulesPacked[idx + 1];
                    }
                    if ((flags & 2) != 0) {
                        px = x - (frameModulesPacked[idx + 2] + getModuleHeight(module));
                    } else {
                        px = x + frameModulesPacked[idx + 2];
                    }
                } else {
                    py = y + frameModulesPacked[idx + 1];
                    px = x + frameModulesPacked[idx + 2];
                }
            } else if (GameConfig.nestedFrames && (fmFlag & 16) != 0) {
                if (!GameConfig.transformByDrawRegion && GameConfig.flippedModules) {
                    if ((flags & 1) != 0) {
                        px = x - frameModulesPacked[idx + 1];
                    } else {
                        px = x + frameModulesPacked[idx + 1];
                    }
                    if ((flags & 2) != 0) {
                        py = y - frameModulesPacked[idx + 2];
                    } else {
                        py = y + frameModulesPacked[idx + 2];
                    }
                } else {
                    px = x + frameModulesPacked[idx + 1];
                    py = y + frameModulesPacked[idx + 2];
                }
            } else if (!GameConfig.transformByDrawRegion && GameConfig.flippedModules) {
                if ((flags & 1) != 0) {
                    px = x - (frameModulesPacked[idx + 1] + getModuleWidth(module));
                } else {
                    px = x + frameModulesPacked[idx + 1];
                }
                if ((flags & 2) != 0) {
                    py = y - (frameModulesPacked[idx + 2] + getModuleHeight(module));
                } else {
                    py = y + frameModulesPacked[idx + 2];
                }
            } else {
                px = x + frameModulesPacked[idx + 1];
                py = y + frameModulesPacked[idx + 2];
            }
        } else if (!GameConfig.transformByDrawRegion && GameConfig.rotatedModules && (flags & 4) != 0) {
            if (GameConfig.nestedFrames && (fmFlag & 16) != 0) {
                if (!GameConfig.transformByDrawRegion && GameConfig.flippedModules) {
                    if ((flags & 1) != 0) {
                        py = y - getGlyphOffX(idx);
                    } else {
                        py = y + getGlyphOffX(idx);
                    }
                    if ((flags & 2) != 0) {
                        px = x - getGlyphOffY(idx);
                    } else {
                        px = x + getGlyphOffY(idx);
                    }
                } else {
                    py = y + getGlyphOffX(idx);
                    px = x + getGlyphOffY(idx);
                }
            } else if (!GameConfig.transformByDrawRegion && GameConfig.flippedModules) {
                if ((flags & 1) != 0) {
                    py = y - (getGlyphOffX(idx) + getModuleWidth(module));
                } else {
                    py = y + getGlyphOffX(idx);
                }
                if ((flags & 2) != 0) {
                    px = x - (getGlyphOffY(idx) + getModuleHeight(module));
                } else {
                    px = x + getGlyphOffY(idx);
                }
            } else {
                py = y + getGlyphOffX(idx);
                px = x + getGlyphOffY(idx);
            }
        } else if (GameConfig.nestedFrames && (fmFlag & 16) != 0) {
            if (!GameConfig.transformByDrawRegion && GameConfig.flippedModules) {
                if ((flags & 1) != 0) {
                    px = x - getGlyphOffX(idx);
                } else {
                    px = x + getGlyphOffX(idx);
                }
                if ((flags & 2) != 0) {
                    py = y - getGlyphOffY(idx);
                } else {
                    py = y + getGlyphOffY(idx);
                }
            } else {
                px = x + getGlyphOffX(idx);
                py = y + getGlyphOffY(idx);
            }
        } else if (!GameConfig.transformByDrawRegion && GameConfig.flippedModules) {
            if ((flags & 1) != 0) {
                px = x - (getGlyphOffX(idx) + getModuleWidth(module));
            } else {
                px = x + getGlyphOffX(idx);
            }
            if ((flags & 2) != 0) {
                py = y - (getGlyphOffY(idx) + getModuleHeight(module));
            } else {
                py = y + getGlyphOffY(idx);
            }
        } else {
            px = x + getGlyphOffX(idx);
            py = y + getGlyphOffY(idx);
        }

        if (GameConfig.nestedFrames && (fmFlag & 16) != 0) {
            drawFrameModules(graphics, module, px, py, flags ^ fmFlag & 15, ox, oy);
            return;
        }
        drawModuleFrame(graphics, module, px, py, flags ^ fmFlag & 15);
    }

    private int loadModuleData(int pos, byte[] data) {
        moduleCount = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        if (GameConfig.logLoading) {
            System.out.println((new StringBuffer()).append("nModules = ").append(moduleCount).toString());
        }
        if (moduleCount > 0) {
            if ((GameConfig.byteModuleOffsets || GameConfig.shortModuleOffsets)
                    && (!GameConfig.useBsFlags || (bsFlags & 34) != 0)) {
                if (GameConfig.shortModuleOffsets) {
                    moduleOffsetXS = new short[moduleCount];
                    moduleOffsetYS = new short[moduleCount];
                } else {
                    moduleOffsetX = new byte[moduleCount];
                    moduleOffsetY = new byte[moduleCount];
                }
            }
            if (GameConfig.shortModuleSizes) {
                moduleWidthsS = new short[moduleCount];
                moduleHeightsS = new short[moduleCount];
            } else {
                moduleWidths = new byte[moduleCount];
                moduleHeights = new byte[moduleCount];
            }
            if (GameConfig.typedModules) {
                moduleTypes = new byte[moduleCount];
                if (GameConfig.byteModuleColors) {
                    moduleColorsB = new byte[moduleCount];
                } else {
                    moduleColors = new int[moduleCount];
                }
            }
            if (GameConfig.typedModules && (!GameConfig.useBsFlags || (bsFlags & 4) != 0)) {
                System.arraycopy(data, pos, moduleTypes, 0, moduleCount);
                pos += moduleCount;
            }
            if (GameConfig.byteModuleOffsets) {
                if (!GameConfig.useBsFlags || (bsFlags & 2) != 0) {
                    System.arraycopy(data, pos, moduleOffsetX, 0, moduleCount);
                    pos += moduleCount;
                    System.arraycopy(data, pos, moduleOffsetY, 0, moduleCount);
                    pos += moduleCount;
                }
            } else if (GameConfig.shortModuleOffsets && (!GameConfig.useBsFlags || (bsFlags & 32) != 0)) {
                pos = readShorts(data, pos, moduleOffsetXS, 0, moduleCount, false);
                pos = readShorts(data, pos, moduleOffsetYS, 0, moduleCount, false);
            }
            if (GameConfig.shortModuleSizes) {
                if (GameConfig.useBsFlags && (bsFlags & 16) == 0) {
                    pos = readShorts(data, pos, moduleWidthsS, 0, moduleCount, true);
                    pos = readShorts(data, pos, moduleHeightsS, 0, moduleCount, true);
                } else {
                    pos = readShorts(data, pos, moduleWidthsS, 0, moduleCount, false);
                    pos = readShorts(data, pos, moduleHeightsS, 0, moduleCount, false);
                }
            } else {
                System.arraycopy(data, pos, moduleWidths, 0, moduleCount);
                pos += moduleCount;
                System.arraycopy(data, pos, moduleHeights, 0, moduleCount);
                pos += moduleCount;
            }
        }
        if (GameConfig.moduleUsage) {
            moduleVisible = new byte[moduleCount];
            if (GameConfig.logLoading) {
                System.out.println((new StringBuffer()).append("Module usage... offset = ").append(pos).append(" _nModules = ").append(moduleCount).toString());
            }
            if (!GameConfig.useBsFlags || (bsFlags & 1073741824) != 0) {
                System.arraycopy(data, pos, moduleVisible, 0, moduleCount);
                pos += moduleCount;
            }
            if (GameConfig.logLoading) {
                System.out.println("...Module usage");
            }
        }
        return pos;
    }

    private int loadFrameModuleData(int pos, byte[] data) {
        short count = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        if (GameConfig.logLoading) {
            System.out.println((new StringBuffer()).append("nFModules = ").append(count).toString());
        }
        if (count <= 0) {
            return pos;
        }
        if (GameConfig.packedFrameData) {
            frameModulesPacked = new byte[count << 2];
            pos = copyChunk(data, pos, frameModulesPacked, count, 0, 4);
            pos = copyChunk(data, pos, frameModulesPacked, count, 1, 4);
            pos = copyChunk(data, pos, frameModulesPacked, count, 2, 4);
            pos = copyChunk(data, pos, frameModulesPacked, count, 3, 4);
        } else {
            fmModules = new byte[count];
            if (GameConfig.shortFModuleOffsets) {
                fmOffsetXS = new short[count];
                fmOffsetYS = new short[count];
            } else {
                fmOffsetX = new byte[count];
                fmOffsetY = new byte[count];
            }
            fmFlags = new byte[count];
            System.arraycopy(data, pos, fmModules, 0, count);
            pos += count;
            if (GameConfig.shortFModuleOffsets) {
                if (GameConfig.useBsFlags && (bsFlags & 1024) == 0) {
                    pos = readShorts(data, pos, fmOffsetXS, 0, count, true);
                    pos = readShorts(data, pos, fmOffsetYS, 0, count, true);
                } else {
                    pos = readShorts(data, pos, fmOffsetXS, 0, count, false);
                    pos = readShorts(data, pos, fmOffsetYS, 0, count, false);
                }
            } else {
                System.arraycopy(data, pos, fmOffsetX, 0, count);
                pos += count;
                System.arraycopy(data, pos, fmOffsetY, 0, count);
                pos += count;
            }
            if (GameConfig.fmodulePalettes && (!GameConfig.useBsFlags || (bsFlags & 16384) != 0)) {
                fmPalettes = new byte[count];
                System.arraycopy(data, pos, fmPalettes, 0, count);
                pos += count;
            }
            System.arraycopy(data, pos, fmFlags, 0, count);
            pos += count;
        }
        return pos;
    }

    private int loadFrameData(int pos, byte[] data) {
        if (GameConfig.frameExtras && (bsFlags & 32768) != 0) {
            short size = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if ((bsFlags & 1024) == 0) {
                frameExtra = new byte[size << 2];
                System.arraycopy(data, pos, frameExtra, 0, size << 2);
                pos += size << 2;
            } else {
                frameExtraS = new short[size << 2];
                pos = readShorts(data, pos, frameExtraS, 0, size << 2, false);
            }
        }
        short frames = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        if (GameConfig.logLoading) {
            System.out.println((new StringBuffer()).append("nFrames = ").append(frames).toString());
        }
        if (frames <= 0) {
            return pos;
        }
        frameModuleCount = new byte[frames];
        frameStart = new short[frames];
        short runningStart = 0;
        System.arraycopy(data, pos, frameModuleCount, 0, frames);
        pos += frames;
        if (GameConfig.computeFrameStarts) {
            for (int i = 0; i < frames; i++) {
                frameStart[i] = runningStart;
                runningStart += frameModuleCount[i] & 255;
            }
        } else {
            pos = readShorts(data, pos, frameStart, 0, frames, false);
        }
        if (GameConfig.frameExtras && (bsFlags & 32768) != 0) {
            frameExtraStart = new short[frames + 1];
            short runningOffset = 0;
            for (int i = 0; i < frames; i++) {
                frameExtraStart[i] = runningOffset;
                runningOffset += data[pos++];
            }
            frameExtraStart[frameExtraStart.length - 1] = runningOffset;
        }
        if (!GameConfig.noFrameRects) {
            if (GameConfig.keepFrameRects) {
                int n = frames << 2;
                if ((bsFlags & 1024) == 0) {
                    frameRects = new byte[n];
                    pos = copyChunk(data, pos, frameRects, frames, 0, 4);
                    pos = copyChunk(data, pos, frameRects, frames, 1, 4);
                    pos = copyChunk(data, pos, frameRects, frames, 2, 4);
                    pos = copyChunk(data, pos, frameRects, frames, 3, 4);
                } else {
                    frameRectsS = new short[n];
                    for (int i = 0; i < n; i++)
                        frameRectsS[(i % frames << 2) + i / frames] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }
            } else if ((bsFlags & 1024) == 0) {
                pos += frames << 2;
            } else {
                pos += frames << 3;
            }
        }
        if (GameConfig.frameCollisionRects && (!GameConfig.useBsFlags || (bsFlags & 8192) != 0)) {
            int n = frames << 2;
            if ((bsFlags & 1024) == 0) {
                frameCollRects = new byte[n];
                pos = copyChunk(data, pos, frameCollRects, frames, 0, 4);
                pos = copyChunk(data, pos, frameCollRects, frames, 1, 4);
                pos = copyChunk(data, pos, frameCollRects, frames, 2, 4);
                pos = copyChunk(data, pos, frameCollRects, frames, 3, 4);
            } else {
                frameCollRectsS = new short[n];
                for (int i = 0; i < n; i++)
                    frameCollRectsS[(i % frames << 2) + i / frames] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            }
        }
        return pos;
    }

    private int readAFrameData(int pos, byte[] data) {
        short count = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        if (GameConfig.logLoading) {
            System.out.println((new StringBuffer()).append("nAFrames = ").append(count).toString());
        }
        if (count <= 0) {
            return pos;
        }
        if (GameConfig.packedFrameData) {
            aframesPacked = new byte[count * 5];
            pos = copyChunk(data, pos, aframesPacked, count, 0, 5);
            pos = copyChunk(data, pos, aframesPacked, count, 1, 5);
            pos = copyChunk(data, pos, aframesPacked, count, 2, 5);
            pos = copyChunk(data, pos, aframesPacked, count, 3, 5);
            pos = copyChunk(data, pos, aframesPacked, count, 4, 5);
        } else {
            aframeFrames = new byte[count];
            aframeTimes = new byte[count];
            if (GameConfig.shortAFrameOffsets) {
                aframeOffXS = new short[count];
                aframeOffYS = new short[count];
            } else {
                aframeOffX = new byte[count];
                aframeOffY = new byte[count];
            }
            aframeFlags = new byte[count];
            System.arraycopy(data, pos, aframeFrames, 0, count);
            pos += count;
            System.arraycopy(data, pos, aframeTimes, 0, count);
            pos += count;
            if (GameConfig.shortAFrameOffsets) {
                if (GameConfig.useBsFlags && (bsFlags & 262144) == 0) {
                    pos = readShorts(data, pos, aframeOffXS, 0, count, true);
                    pos = readShorts(data, pos, aframeOffYS, 0, count, true);
                } else {
                    pos = readShorts(data, pos, aframeOffXS, 0, count, false);
                    pos = readShorts(data, pos, aframeOffYS, 0, count, false);
                }
            } else {
                System.arraycopy(data, pos, aframeOffX, 0, count);
                pos += count;
                System.arraycopy(data, pos, aframeOffY, 0, count);
                pos += count;
            }
            System.arraycopy(data, pos, aframeFlags, 0, count);
            pos += count;
        }
        return pos;
    }

    private int loadAnimData(int pos, byte[] data) {
        short count = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        if (GameConfig.logLoading) {
            System.out.println((new StringBuffer()).append("nAnims = ").append(count).toString());
        }
        if (count <= 0) {
            return pos;
        }
        animLengths = new byte[count];
        animStart = new short[count];
        short runningStart = 0;
        System.arraycopy(data, pos, animLengths, 0, count);
        pos += count;
        if (GameConfig.computeAnimStarts) {
            for (int i = 0; i < count; i++) {
                animStart[i] = runningStart;
                runningStart += animLengths[i] & 255;
            }
        } else {
            pos = readShorts(data, pos, animStart, 0, count, false);
        }
        return pos;
    }

    private int loadPixelData(int pos, byte[] data, int ditherArg, int frameCount) {
        if (!GameConfig.useBsFlags || (bsFlags & 16777216) != 0) {
            if (pos >= data.length) {
                return pos;
            }
            short pixelFormat = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if (GameConfig.logLoading) {
                System.out.println((new StringBuffer()).append("_pixel_format = 0x").append(Integer.toHexString(pixelFormat)).toString());
            }
            paletteCount = data[pos++] & 255;
            if (GameConfig.logLoading) {
                System.out.println((new StringBuffer()).append("_palettes = ").append(paletteCount).toString());
            }
            colorCount = data[pos++] & 255;
            if (GameConfig.format8Bit && colorCount == 0) {
                colorCount = 256;
            }
            if (GameConfig.logLoading) {
                System.out.println((new StringBuffer()).append("colors = ").append(colorCount).toString());
            }
            if (GameConfig.shortPixels) {
                if (palettes16 == null) {
                    palettes16 = new short[GameConfig.maxPalettes][];
                }
            } else if (palettes32 == null) {
                palettes32 = new int[GameConfig.maxPalettes][];
            }
            for (int p = 0; p < paletteCount; p++) {
                if (GameConfig.pngModuleImages && (ditherArg & 1 << p) == 0) {
                    pos += pixelFormat == -30584 ? colorCount * 4 : colorCount * 2;
                } else {
                    if (GameConfig.shortPixels) {
                        palettes16[p] = new short[colorCount];
                    } else {
                        palettes32[p] = new int[colorCount];
                    }
                    if (GameConfig.palette8888 && pixelFormat == -30584) {
                        for (int c = 0; c < colorCount; c++) {
                            if (GameConfig.shortPixels) {
                                int c1 = (data[pos++] & 240) >> 4;
                                int c2 = c1 + (data[pos++] & 240);
                                int c3 = c2 + ((data[pos++] & 240) << 4);
                                int packed = c3 + ((data[pos++] & 240) << 8);
                                if ((packed & 61440) != 61440) {
                                    hasAlpha = true;
                                }
                                palettes16[p][c] = (short) (packed & 65535);
                            } else {
                                int argb = (data[pos++] & 255)
                                        + ((data[pos++] & 255) << 8)
                                        + ((data[pos++] & 255) << 16)
                                        + ((data[pos++] & 255) << 24);
                                if ((argb & -16777216) != -16777216) {
                                    hasAlpha = true;
                                }
                                palettes32[p][c] = argb;
                            }
                        }
                    } else if (GameConfig.palette4444 && pixelFormat == 17476) {
                        for (int c = 0; c < colorCount; c++) {
                            short px = (short) ((data[pos++] & 255)
                                    + ((data[pos++] & 255) << 8));
                            if ((px & 61440) != 61440) {
                                hasAlpha = true;
                            }
                            if (GameConfig.shortPixels) {
                                palettes16[p][c] = (short) (px & 65535);
                            } else {
                                palettes32[p][c] = (px & 0xf000) << 16
                                        | (px & 0xf000) << 12
                                        | (px & 0x0f00) << 12
                                        | (px & 0x0f00) << 8
                                        | (px & 0x00f0) << 8
                                        | (px & 0x00f0) << 4
                                        | (px & 0x000f) << 4
                                        | px & 0x000f;
                            }
                        }
                    } else if (GameConfig.palette1555 && pixelFormat == 21781) {
                        for (int c = 0; c < colorCount; c++) {
                            short px = (short) ((data[pos++] & 255)
                                    + ((data[pos++] & 255) << 8));
                            int argb = -16777216;
                            if ((px & 32768) != 32768) {
                                argb = 0;
                                hasAlpha = true;
                            }
                            if (GameConfig.shortPixels) {
                                int packed = argb
                                        | (px & 31744) << 9
                                        | (px & 992) << 6
                                        | (px & 31) << 3;
                                palettes16[p][c] = (short) (
                                        (packed >> 24 & 240) << 8
                                        | (packed >> 16 & 240) << 4
                                        | packed >> 8 & 240
                                        | (packed & 240) >> 4);
                            } else {
                                palettes32[p][c] = argb
                                        | (px & 31744) << 9
                                        | (px & 992) << 6
                                        | (px & 31) << 3;
                            }
                        }
                    } else if (GameConfig.palette565 && pixelFormat == 25861) {
                        for (int c = 0; c < colorCount; c++) {
                            short px = (short) ((data[pos++] & 255)
                                    + ((data[pos++] & 255) << 8));
                            int argb = -16777216;
                            // 0xF81F (magenta) is the transparent color key
                            if ((px & 65535) == 63519) {
                                argb = 0;
                                hasAlpha = true;
                            }
                            if (GameConfig.shortPixels) {
                                int packed = argb
                                        | (px & 63488) << 8
                                        | (px & 2016) << 5
                                        | (px & 31) << 3;
                                palettes16[p][c] = (short) (
                                        (packed >> 24 & 240) << 8
                                        | (packed >> 16 & 240) << 4
                                        | packed >> 8 & 240
                                        | (packed & 240) >> 4);
                            } else {
                                palettes32[p][c] = argb
                                        | (px & 63488) << 8
                                        | (px & 2016) << 5
                                        | (px & 31) << 3;
                            }
                        }
                    }
                }
            }

            dataFormat = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if (GameConfig.logLoading) {
                System.out.println((new StringBuffer()).append("_data_format = 0x").append(Integer.toHexString(dataFormat)).toString());
            }

            if (GameConfig.formatRleMask && dataFormat == 25840) {
                int shift = colorCount - 1;
                bitMask = 1;
                bitShift = 0;
                while (shift != 0) {
                    shift >>= 1;
                    bitMask <<= 1;
                    bitShift++;
                }
                bitMask--;
            }

            if (moduleCount > 0) {
                if (GameConfig.pngModuleImages) {
                    if (!GameConfig.transformByDrawRegion && (GameConfig.rotatedModules || GameConfig.flippedModules)) {
                        if (!GameConfig.useOperationMark && GameConfig.logLoading) {
                            System.out.println("GLLibConfig.sprite_useOperationMark = true must be defined!");
                        }
                        buildAll(true, frameCount);
                        if (imageFrames == null) {
                            imageFrames = new Image[paletteCount][][];
                        }
                    } else if (images == null) {
                        images = new Image[paletteCount][];
                    }

                    for (int p = 0; p < paletteCount; p++) {
                        if (!GameConfig.transformByDrawRegion && (GameConfig.rotatedModules || GameConfig.flippedModules)) {
                            if ((ditherArg & 1 << p) != 0 && imageFrames[p] == null) {
                                imageFrames[p] = new Image[moduleCount][];
                                for (int m = 0; m < moduleCount; m++) {
                                    int variants = 1;
                                    for (int b = 0; b < GameConfig.imageVariants; b++) {
                                        if (GameConfig.moduleUsage && (moduleVisible[m] & 1 << b) != 0) {
                                            variants = b + 1;
                                        }
                                    }
                                    imageFrames[p][m] = new Image[variants];
                                }
                            }
                        } else if ((ditherArg & 1 << p) != 0 && images[p] == null) {
                            images[p] = new Image[moduleCount];
                        }
                    }

                    if (GameConfig.usePrecomputedCrc) {
                        if (GameConfig.logLoading) {
                            System.out.println("LoadData with sprite_usePrecomputedCRC");
                        }
                        if (GameConfig.shortDataOffsets) {
                            crcOffsets = new short[moduleCount];
                        } else {
                            crcOffsetsInt = new int[moduleCount];
                        }

                        int runningSize = 0;
                        int startPos = pos;

                        for (int m = 0; m < moduleCount; m++) {
                            int moduleSize;
                            if ((bsFlags & 128) != 0) {
                                moduleSize = (data[pos++] & 255)
                                        + ((data[pos++] & 255) << 8)
                                        + ((data[pos++] & 255) << 16)
                                        + ((data[pos++] & 255) << 24);
                            } else {
                                moduleSize = (data[pos++] & 255)
                                        + ((data[pos++] & 255) << 8);
                            }
                            if (GameConfig.shortDataOffsets) {
                                crcOffsets[m] = (short) runningSize;
                            } else {
                                crcOffsetsInt[m] = runningSize;
                            }
                            runningSize += moduleSize;
                            pos += moduleSize;
                        }

                        pos = startPos;
                        pngData = new byte[runningSize];

                        for (int m = 0; m < moduleCount; m++) {
                            int moduleSize;
                            if ((bsFlags & 128) != 0) {
                                moduleSize = (data[pos++] & 255)
                                        + ((data[pos++] & 255) << 8)
                                        + ((data[pos++] & 255) << 16)
                                        + ((data[pos++] & 255) << 24);
                            } else {
                                moduleSize = (data[pos++] & 255)
                                        + ((data[pos++] & 255) << 8);
                            }
                            if (GameConfig.logLoading) {
                                System.out.println((new StringBuffer()).append("frame[").append(m).append("] size = ").append(moduleSize).toString());
                            }

                            System.arraycopy(data, pos, pngData, getCrcOffset(m), moduleSize);
                            pos += moduleSize;
                        }

                        if (!GameConfig.useBsFlags || (bsFlags & 33554432) != 0) {
                            crcStored = new int[paletteCount];
                            crcChecks = new int[paletteCount];
                            crcFrameSizes = new int[moduleCount];
                            crcValues = new int[moduleCount];
                            crcSums = new int[moduleCount];

                            for (int m = 0; m < paletteCount; m++) {
                                crcStored[m] = (data[pos++] & 255)
                                        + ((data[pos++] & 255) << 8)
                                        + ((data[pos++] & 255) << 16)
                                        + ((data[pos++] & 255) << 24);
                            }
                            for (int m = 0; m < paletteCount; m++) {
                                crcChecks[m] = (data[pos++] & 255)
                                        + ((data[pos++] & 255) << 8)
                                        + ((data[pos++] & 255) << 16)
                                        + ((data[pos++] & 255) << 24);
                            }
                            for (int m = 0; m < moduleCount; m++) {
                                crcFrameSizes[m] = (data[pos++] & 255)
                                        + ((data[pos++] & 255) << 8)
                                        + ((data[pos++] & 255) << 16)
                                        + ((data[pos++] & 255) << 24);
                            }
                            for (int m = 0; m < moduleCount; m++) {
                                crcValues[m] = (data[pos++] & 255)
                                        + ((data[pos++] & 255) << 8)
                                        + ((data[pos++] & 255) << 16)
                                        + ((data[pos++] & 255) << 24);
                            }
                            for (int m = 0; m < moduleCount; m++) {
                                crcSums[m] = (data[pos++] & 255)
                                        + ((data[pos++] & 255) << 8)
                                        + ((data[pos++] & 255) << 16)
                                        + ((data[pos++] & 255) << 24);
                            }
                        }
                    } else {
                        if (GameConfig.logLoading) {
                            System.out.println("LoadData WITHOUT sprite_usePrecomputedCRC");
                        }
                        int startPos = pos;

                        for (int p = 0; p < paletteCount; p++) {
                            if ((ditherArg & 1 << p) != 0) {
                                boolean decoded = false;
                                pos = startPos;

                                for (int m = 0; m < moduleCount; m++) {
                                    int moduleSize;
                                    if ((bsFlags & 128) != 0) {
                                        moduleSize = (data[pos++] & 255)
                                                + ((data[pos++] & 255) << 8)
                                                + ((data[pos++] & 255) << 16)
                                                + ((data[pos++] & 255) << 24);
                                    } else {
                                        moduleSize = (data[pos++] & 255)
                                                + ((data[pos++] & 255) << 8);
                                    }
                                    int thisDataStart = pos;
                                    int w = getModuleWidth(m);
                                    int h = getModuleHeight(m);
                                    byte[] decodedData = null;

                                    if (!GameConfig.transformByDrawRegion && (GameConfig.rotatedModules || GameConfig.flippedModules)) {
                                        for (int i = 0; i < GameConfig.imageVariants && i < imageFrames[p][m].length; i++) {
                                            if ((!GameConfig.moduleUsage || (1 << i & moduleVisible[m]) != 0) && imageFrames[p][m][i] == null) {
                                                if (decodedData == null) {
                                                    decodedData = decodeSlice(data, pos, w, h);
                                                }
                                                if (GameConfig.evenImageSizes) {
                                                    w += w % 2;
                                                    h += h % 2;
                                                }
                                                imageFrames[p][m][i] = encodePng(p, decoded, decodedData, w, h, i);
                                                decoded = true;
                                            }
                                        }
                                    } else if (images[p][m] == null) {
                                        byte[] decoded2 = decodeSlice(data, pos, w, h);
                                        if (GameConfig.evenImageSizes) {
                                            w += w % 2;
                                            h += h % 2;
                                        }
                                        images[p][m] = encodePng(p, decoded, decoded2, w, h, 0);
                                        decoded = true;
                                    }

                                    pos = thisDataStart + moduleSize;
                                }
                            }
                        }
                    }
                } else {
                    if (GameConfig.shortDataOffsets) {
                        crcOffsets = new short[moduleCount];
                    } else {
                        crcOffsetsInt = new int[moduleCount];
                    }

                    int runningSize = 0;
                    int startPos = pos;

                    for (int m = 0; m < moduleCount; m++) {
                        int moduleSize;
                        if ((bsFlags & 128) != 0) {
                            moduleSize = (data[pos++] & 255)
                                    + ((data[pos++] & 255) << 8)
                                    + ((data[pos++] & 255) << 16)
                                    + ((data[pos++] & 255) << 24);
                        } else {
                            moduleSize = (data[pos++] & 255)
                                    + ((data[pos++] & 255) << 8);
                        }
                        if (GameConfig.shortDataOffsets) {
                            crcOffsets[m] = (short) runningSize;
                        } else {
                            crcOffsetsInt[m] = runningSize;
                        }
                        runningSize += moduleSize;
                        pos += moduleSize;
                    }

                    pos = startPos;
                    pngData = new byte[runningSize];

                    for (int m = 0; m < moduleCount; m++) {
                        int moduleSize;
                        if ((bsFlags & 128) != 0) {
                            moduleSize = (data[pos++] & 255)
                                    + ((data[pos++] & 255) << 8)
                                    + ((data[pos++] & 255) << 16)
                                    + ((data[pos++] & 255) << 24);
                        } else {
                            moduleSize = (data[pos++] & 255)
                                    + ((data[pos++] & 255) << 8);
                        }
                        if (GameConfig.logLoading) {
                            System.out.println((new StringBuffer()).append("frame[").append(m).append("] size = ").append(moduleSize).toString());
                        }
                        System.arraycopy(data, pos, pngData, getCrcOffset(m), moduleSize);
                        pos += moduleSize;
                    }
                }
            }
        }

        return pos;
    }

    private int loadPngData(int pos, byte[] data, int frameCount) {
        if (!GameConfig.useBsFlags || (bsFlags & 536870912) != 0) {
            short len = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if (GameConfig.logLoading) {
                System.out.println((new StringBuffer()).append("png size = ").append(len).toString());
            }
            int startOffset = 0;
            if (GameConfig.pngModuleImages) {
                pngData = data;
                startOffset = pos;
                pos += len;
            } else {
                pngData = new byte[len];
                System.arraycopy(data, pos, pngData, 0, len);
                pos += len;
            }

            paletteCount = data[pos++] & 255;
            if (GameConfig.logLoading) {
                System.out.println((new StringBuffer()).append("_palettes = ").append(paletteCount).toString());
            }

            colorCount = data[pos++] & 255;
            if (colorCount == 0) colorCount = 256;
            if (GameConfig.logLoading) {
                System.out.println((new StringBuffer()).append("colors = ").append(colorCount).toString());
            }

            int palSize = colorCount * 3 + 4 + colorCount + 4;
            if (GameConfig.logLoading) {
                System.out.println((new StringBuffer()).append("pal_size = ").append(palSize).toString());
            }

            paletteBytes = new byte[paletteCount * palSize];
            System.arraycopy(data, pos, paletteBytes, 0, paletteCount * palSize);
            pos += paletteCount * palSize;
            if (GameConfig.logLoading) {
                System.out.println("...read pal data");
            }

            if (GameConfig.pngModuleImages) {
                if (!GameConfig.transformByDrawRegion && (GameConfig.rotatedModules || GameConfig.flippedModules)) {
                    imageFrames = new Image[paletteCount][][];
                } else {
                    images = new Image[paletteCount][];
                }

                for (int p = 0; p < paletteCount; p++) {
                    if ((frameCount & 1 << p) != 0) {
                        int chunkA = colorCount * 3 + 4;
                        int chunkB = colorCount + 4;

                        // patch this palette's PLTE and tRNS chunks into the stored PNG
                        System.arraycopy(paletteBytes, p * (chunkA + chunkB), pngData, 41 + startOffset, chunkA);
                        System.arraycopy(paletteBytes, p * (chunkA + chunkB) + chunkA, pngData, 41 + chunkA + 8 + startOffset, chunkB);

                        if (!GameConfig.transformByDrawRegion && (GameConfig.rotatedModules || GameConfig.flippedModules)) {
                            imageFrames[p] = new Image[1][1];
                            imageFrames[p][0][0] = Image.createImage(pngData, startOffset, len);
                            if (GameConfig.countImages) {
                                imageCount++;
                                imageBytes += imageFrames[p][0][0].getWidth() * imageFrames[p][0][0].getHeight();
                            }
                        } else {
                            images[p] = new Image[1];
                            images[p][0] = Image.createImage(pngData, startOffset, len);
                            if (GameConfig.countImages) {
                                imageCount++;
                                imageBytes += images[p][0].getWidth() * images[p][0].getHeight();
                            }
                        }
                    }
                }

                paletteBytes = null;
                pngData = null;
            }
        }

        return pos;
    }

    final void buildCacheImages(int index, int from, int to, int source) {
        if (GameConfig.shortPixels) {
            if (cache16Frames == null) {
                cache16Frames = new short[paletteCount][][];
            }
            if (cache16Frames[index] == null) {
                cache16Frames[index] = new short[moduleCount][];
            }
        } else if (GameConfig.usePng) {
            if (cacheRgb == null) {
                cacheRgb = new int[paletteCount][][];
            }
        } else if (images == null) {
            images = new Image[paletteCount][];
        }

        if (GameConfig.pngModuleImages) {
            if (GameConfig.usePrecomputedCrc) {
                if (GameConfig.logLoading) {
                    System.out.println((new StringBuffer()).append("BuildCacheImages(").append(index).append(", ").append(from).append(", ").append(to).append(", ").append(source).append(")... ").append(this).toString());
                }

                if (moduleCount == 0) {
                    return;
                }

                if (to == -1) {
                    to = moduleCount - 1;
                }

                if (!GameConfig.transformByDrawRegion && (GameConfig.rotatedModules || GameConfig.flippedModules)) {
                    if (imageFrames == null) {
                        imageFrames = new Image[paletteCount][][];
                    }
                    if (imageFrames[index] == null) {
                        imageFrames[index] = new Image[moduleCount][1];
                    }
                } else {
                    if (images == null) {
                        images = new Image[paletteCount][];
                    }
                    if (images[index] == null) {
                        images[index] = new Image[moduleCount];
                    }
                }

                if (source >= 0) {
                    if (!GameConfig.transformByDrawRegion && (GameConfig.rotatedModules || GameConfig.flippedModules)) {
                        for (int m = from; m <= to; m++) {
                            imageFrames[index][m] = imageFrames[source][m];
                        }
                    } else {
                        for (int m = from; m <= to; m++) {
                            images[index][m] = images[source][m];
                        }
                    }
                } else {
                    int savedBuild = currentBuildIndex;
                    currentBuildIndex = index;

                    if (!GameConfig.skipGc) System.gc();
                    if (!GameConfig.transformByDrawRegion && (GameConfig.rotatedModules || GameConfig.flippedModules)) {
                        for (int m = from; m <= to; m++) {
                            if ((!GameConfig.typedModules || moduleTypes[m] == 0) && getModuleWidth(m) > 0 && getModuleHeight(m) > 0) {
                                imageFrames[index][m][0] = createFrameImage(currentBuildIndex, false, m, getModuleWidth(m), getModuleHeight(m), 0);
                            }
                        }
                    } else {
                        for (int m = from; m <= to; m++) {
                            if ((!GameConfig.typedModules || moduleTypes[m] == 0) && getModuleWidth(m) > 0 && getModuleHeight(m) > 0) {
                                images[index][m] = createFrameImage(currentBuildIndex, false, m, getModuleWidth(m), getModuleHeight(m), 0);
                            }
                        }
                    }

                    if (!GameConfig.skipGc) System.gc();
                    currentBuildIndex = savedBuild;
                }

                if (!GameConfig.skipGc) System.gc();
            }
        } else {
            if (GameConfig.logLoading) {
                System.out.println((new StringBuffer()).append("BuildCacheImages(").append(index).append(", ").append(from).append(", ").append(to).append(", ").append(source).append(")... ").append(this).toString());
            }
            if (moduleCount == 0) {
                return;
            }
            if (to == -1) {
                to = moduleCount - 1;
            }
            if (GameConfig.modulePixels && (!GameConfig.useBsFlags || (bsFlags & 16777216) != 0)) {
                if (GameConfig.shortPixels) {
                    if (source >= 0) {
                        for (int m = from; m <= to; m++) {
                            cache16Frames[index][m] = cache16Frames[source][m];
                        }
                    } else {
                        int savedBuild = currentBuildIndex;
                        currentBuildIndex = index;

                        if (!GameConfig.skipGc) System.gc();
                        for (int m = from; m <= to; m++) {
                            if ((!GameConfig.moduleUsage || moduleVisible == null || moduleVisible[m] != 0) && (!GameConfig.typedModules || moduleTypes[m] == 0)) {
                                int w = getModuleWidth(m);
                                int h = getModuleHeight(m);
                                if (w > 0 && h > 0) {
                                    short[] savedShort = shortBuffer;
                                    try {
                                        shortBuffer = new short[w * (h + 1) + 10];
                                        short[] pix;
                                        if ((pix = decode16(m)) == null) {
                                            continue;
                                        }
                                        cache16Frames[index][m] = pix;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    } finally {
                                        shortBuffer = savedShort;
                                    }
                                }
                            }
                        }

                        if (!GameConfig.skipGc) System.gc();
                        currentBuildIndex = savedBuild;
                    }
                } else {
                    if (GameConfig.usePng) {
                        if (cacheRgb[index] == null) {
                            cacheRgb[index] = new int[moduleCount][];
                        }
                    } else if (images[index] == null) {
                        images[index] = new Image[moduleCount];
                    }
                    if (source >= 0) {
                        for (int m = from; m <= to; m++) {
                            if (GameConfig.usePng) {
                                cacheRgb[index][m] = cacheRgb[source][m];
                            } else {
                                images[index][m] = images[source][m];
                            }
                        }
                    } else {
                        int savedBuild = currentBuildIndex;
                        currentBuildIndex = index;
                        if (!GameConfig.skipGc) System.gc();

                        for (int m = from; m <= to; m++) {
                            if ((!GameConfig.moduleUsage || moduleVisible == null || moduleVisible[m] != 0) && (!GameConfig.typedModules || moduleTypes[m] == 0)) {
                                int w = getModuleWidth(m);
                                int h = getModuleHeight(m);
                                int[] rgb;
                                if (w > 0 && h > 0 && (rgb = decodeRgb(m)) != null) {
                                    boolean hasOpaque = false;
                                    int total = w * h;
                                    for (int pix = 0; pix < total; pix++) {
                                        if ((rgb[pix] & -16777216) != -16777216) {
                                            hasOpaque = true;
                                            break;
                                        }
                                    }
                                    if (GameConfig.usePng) {
                                        cacheRgb[index][m] = new int[w * h];
                                        System.arraycopy(rgb, 0, cacheRgb[index][m], 0, w * h);
                                    } else if (GameConfig.alwaysAlpha) {
                                        images[index][m] = Image.createRGBImage(rgb, w, h, true);
                                    } else {
                                        images[index][m] = Image.createRGBImage(rgb, w, h, hasOpaque);
                                    }
                                    if (GameConfig.countImages) {
                                        imageCount++;
                                        imageBytes += w * h;
                                    }
                                }
                            }
                        }
                        if (!GameConfig.skipGc) System.gc();
                        currentBuildIndex = savedBuild;
                    }
                }
            }
            if (GameConfig.pngSheet && (!GameConfig.useBsFlags || (bsFlags & 536870912) != 0)) {
                try {
                    if (GameConfig.usePng) {
                        if (cacheRgb[index] == null) {
                            cacheRgb[index] = new int[1][];
                        }
                    } else if (images[index] == null) {
                        images[index] = new Image[1];
                    }
                    int chunkA = colorCount * 3 + 4;
                    int chunkB = colorCount + 4;
                    System.arraycopy(paletteBytes, index * (chunkA + chunkB), pngData, 41, chunkA);
                    System.arraycopy(paletteBytes, index * (chunkA + chunkB) + chunkA, pngData, 41 + chunkA + 8, chunkB);
                    if (GameConfig.usePng) {
                        Image sheet = Image.createImage(pngData, 0, pngData.length);
                        cacheRgb[index][0] = new int[sheet.getWidth() * sheet.getHeight()];
                        sheet.getRGB(cacheRgb[index][0], 0, sheet.getWidth(), 0, 0, sheet.getWidth(), sheet.getHeight());
                        if (GameConfig.countImages) {
                            imageCount++;
                            imageBytes += pngData.length;
                        }
                    } else {
                        images[index][0] = Image.createImage(pngData, 0, pngData.length);
                        if (GameConfig.countImages) {
                            imageCount++;
                            imageBytes += images[index][0].getWidth() * images[index][0].getHeight();
                        }
                    }
                } catch (Exception ex) {
                    new StringBuffer().append("exception ").append(ex);
                }
            }
            if (!GameConfig.skipGc) {
                System.gc();
            }
        }
    }

    final void releaseCacheImage(int index, int slot) {
        if (GameConfig.shortPixels) {
            if (cache16Frames != null && index < cache16Frames.length) {
                if (slot == -1) {
                    cache16Frames[index] = null;
                } else if (cache16Frames[index] != null) {
                    cache16Frames[index][slot] = null;
                }
            }
        } else if (GameConfig.usePng) {
            if (cacheRgb != null && index < cacheRgb.length) {
                if (slot == -1) {
                    cacheRgb[index] = null;
                } else if (cacheRgb[index] != null) {
                    cacheRgb[index][slot] = null;
                }
            }
        } else if (GameConfig.pngModuleImages) {
            if (!GameConfig.transformByDrawRegion && (GameConfig.rotatedModules || GameConfig.flippedModules)) {
                if (imageFrames != null && index < imageFrames.length) {
                    if (slot == -1) {
                        imageFrames[index] = null;
                    } else if (imageFrames[index] != null) {
                        imageFrames[index][slot] = null;
                    }
                }
            } else if (images != null && index < images.length) {
                if (slot == -1) {
                    images[index] = null;
                } else if (images[index] != null) {
                    images[index][slot] = null;
                }
            }
        } else if (images != null && index < images.length) {
            if (slot == -1) {
                images[index] = null;
            } else if (images[index] != null) {
                images[index][slot] = null;
            }
        }
    }

    /**
     * Releases the encoded module data and offsets once the images are cached.
     */
    final void freeBuffers() {
        if (!GameConfig.usePng && !GameConfig.pngModuleImages) {
            if (GameConfig.pngSheet) {
                if (GameConfig.countImages) {
                    imageCount--;
                    imageBytes -= pngData.length;
                }
                if (!GameConfig.useBsFlags || (bsFlags & 536870912) != 0) {
                    paletteBytes = null;
                }
            }
            pngData = null;
            if (GameConfig.shortDataOffsets) {
                crcOffsets = null;
            } else {
                crcOffsetsInt = null;
            }
            if (!GameConfig.skipGc) {
                System.gc();
            }
        }
    }

    private int findPolyOffset(int index) {
        if (polyIndex != null) {
            for (int i = 0; i < polyIndex.length; i += 2) {
                if (polyIndex[i] == index) {
                    return polyIndex[i + 1];
                }
            }
        }
        return -1;
    }

    private void drawModuleFrame(Graphics graphics, int module, int x, int y, int flags) {
        if (GameConfig.moduleMaps && currentCache >= 0) {
            module = cacheMaps[currentCache][module];
        }

        if (GameConfig.typedModules && moduleTypes[module] != 0 && graphics != null) {
            if (GameConfig.byteModuleColors) {
                graphics.setColor(moduleColorsB[module]);
            } else {
                graphics.setColor(moduleColors[module]);
            }

            switch (moduleTypes[module]) {
                case 1:
                    graphics.drawRect(x, y, getModuleWidth(module), getModuleHeight(module));
                    return;
                case 2:
                    graphics.fillRect(x, y, getModuleWidth(module), getModuleHeight(module));
                    return;
                case 3:
                case 4: {
                    int polyIdx;
                    if ((polyIdx = findPolyOffset(module)) != -1) {
                        short startAngle = polyCoords[polyIdx + 0];
                        short arcAngle = polyCoords[polyIdx + 1];
                        if (moduleTypes[module] == 3) {
                            graphics.drawArc(x, y, getModuleWidth(module), getModuleHeight(module), startAngle, arcAngle);
                            return;
                        }
                        graphics.fillArc(x, y, getModuleWidth(module), getModuleHeight(module), startAngle, arcAngle);
                        return;
                    }
                    break;
                }
                case 6:
                case 7: {
                    int polyIdx;
                    if ((polyIdx = findPolyOffset(module)) != -1) {
                        short x1 = polyCoords[polyIdx + 0];
                        short y1 = polyCoords[polyIdx + 1];
                        short x2 = polyCoords[polyIdx + 2];
                        short y2 = polyCoords[polyIdx + 3];
                        if (moduleTypes[module] == 6) {
                            graphics.drawLine(x, y, x + x1, y + y1);
                            graphics.drawLine(x + x1, y + y1, x + x2, y + y2);
                            graphics.drawLine(x, y, x + x2, y + y2);
                            return;
                        }
                        graphics.fillTriangle(x, y, x + x1, y + y1, x + x2, y + y2);
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }

        if (GameConfig.useOperationMark && buildMode == 3) {
            moduleVisible[module] |= 1 << (flags & 7);
            return;
        }

        int w = getModuleWidth(module);
        int h = getModuleHeight(module);
        if (GameConfig.computeBounds && buildMode == 1) {
            if (x < clipMinX) clipMinX = x;
            if (y < clipMinY) clipMinY = y;
            if (x + w > clipMaxX) clipMaxX = x + w;
            if (y + h > clipMaxY) clipMaxY = y + h;
            return;
        }

        if (GameConfig.pngModuleImages) {
            if (GameConfig.pngSheet && (bsFlags & 536870912) != 0) {
                if (w <= 0 || h <= 0) return;

                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                int cx1 = x;
                int cy1 = y;
                int cx2 = x + w;
                int cy2 = y + h;

                if (x < clipX) cx1 = clipX;
                if (y < clipY) cy1 = clipY;
                if (cx2 > clipX + clipWidth) cx2 = clipX + clipWidth;
                if (cy2 > clipY + clipHeight) cy2 = clipY + clipHeight;

                if (!GameConfig.useDrawRegion) {
                    graphics.setClip(cx1, cy1, cx2 - cx1, cy2 - cy1);
                }

                if (!GameConfig.transformByDrawRegion && (GameConfig.rotatedModules || GameConfig.flippedModules)) {
                    if (GameConfig.byteModuleOffsets) {
                        if (recordDraw(imageFrames[currentBuildIndex][0][0], x, y, w, h, 0, moduleOffsetX[module] & 255, moduleOffsetY[module] & 255)) {
                            graphics.drawImage(imageFrames[currentBuildIndex][0][0], x - (moduleOffsetX[module] & 255), y - (moduleOffsetY[module] & 255), 0);
                        }
                    } else if (GameConfig.shortModuleOffsets && recordDraw(imageFrames[currentBuildIndex][0][0], x, y, w, h, 0, moduleOffsetXS[module], moduleOffsetYS[module])) {
                        graphics.drawImage(imageFrames[currentBuildIndex][0][0], x - moduleOffsetXS[module], y - moduleOffsetYS[module], 0);
                    }
                } else if (!GameConfig.useDrawRegion) {
                    if (GameConfig.byteModuleOffsets) {
                        if (recordDraw(images[currentBuildIndex][0], x, y, w, h, 0, moduleOffsetX[module] & 255, moduleOffsetY[module] & 255)) {
                            graphics.drawImage(images[currentBuildIndex][0], x - (moduleOffsetX[module] & 255), y - (moduleOffsetY[module] & 255), 0);
                        }
                    } else if (GameConfig.shortModuleOffsets && recordDraw(images[currentBuildIndex][0], x, y, w, h, 0, moduleOffsetXS[module], moduleOffsetYS[module])) {
                        graphics.drawImage(images[currentBuildIndex][0], x - moduleOffsetXS[module], y - moduleOffsetYS[module], 0);
                    }
                } else if (GameConfig.byteModuleOffsets) {
                    if (recordDraw(images[currentBuildIndex][0], x, y, w, h, 0, moduleOffsetX[module] & 255, moduleOffsetY[module] & 255)) {
                        graphics.drawRegion(images[currentBuildIndex][0], moduleOffsetX[module] & 255, moduleOffsetY[module] & 255, w, h, 0, x, y, 0);
                    }
                } else if (GameConfig.shortModuleOffsets && recordDraw(images[currentBuildIndex][0], x, y, w, h, 0, moduleOffsetXS[module], moduleOffsetYS[module])) {
                    graphics.drawRegion(images[currentBuildIndex][0], moduleOffsetXS[module], moduleOffsetYS[module], w, h, 0, x, y, 0);
                }

                if (!GameConfig.useDrawRegion) {
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            } else if (!GameConfig.transformByDrawRegion && (GameConfig.rotatedModules || GameConfig.flippedModules)) {
                int variant;
                if (GameConfig.usePrecomputedCrc && GameConfig.useBsFlags && (bsFlags & 33554432) != 0) {
                    variant = 0;
                } else {
                    variant = flags;
                }

                Image img = null;
                if (variant < imageFrames[currentBuildIndex][module].length) {
                    img = imageFrames[currentBuildIndex][module][variant];
                }
                if (img == null) {
                    img = createFrameImage(currentBuildIndex, false, module, w, h, variant);
                }
                if (recordDraw(img, x, y, w, h, 0, 0, 0)) {
                    graphics.drawImage(img, x, y, 0);
                }
            } else if (GameConfig.usePrecomputedCrc && GameConfig.useBsFlags && (bsFlags & 33554432) != 0) {
                Image img;
                if ((img = images[currentBuildIndex][module]) == null) {
                    img = createFrameImage(currentBuildIndex, false, module, w, h, 0);
                }
                if (recordDraw(img, x, y, w, h, 0, 0, 0)) {
                    graphics.drawImage(img, x, y, 0);
                }
            } else if (GameConfig.transformByDrawRegion) {
                if (recordDraw(images[currentBuildIndex][module], x, y, w, h, flipMap[flags & 7], 0, 0)) {
                    if (flipMap[flags & 7] == 0) {
                        graphics.drawImage(images[currentBuildIndex][module], x, y, 0);
                    } else {
                        graphics.drawRegion(images[currentBuildIndex][module], 0, 0, w, h, flipMap[flags & 7], x, y, 0);
                    }
                }
            } else if (recordDraw(images[currentBuildIndex][module], x, y, w, h, 0, 0, 0)) {
                graphics.drawImage(images[currentBuildIndex][module], x, y, 0);
            }
        } else {
            if (w <= 0 || h <= 0) return;

            if (!GameConfig.skipClipTest && graphics != null) {
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                if (x + w < clipX || y + h < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight) {
                    return;
                }
            }

            Image img = null;
            if (GameConfig.pngSheet && (!GameConfig.useBsFlags || (bsFlags & 536870912) != 0) && (!GameConfig.useBsFlags || (bsFlags & 536870912) != 0)) {
                if (GameConfig.usePng) {
                    if (cacheRgb == null || cacheRgb[currentBuildIndex] == null) {
                        buildCacheImages(currentBuildIndex, 0, 0, 0);
                    }
                    if (recordDraw(cacheRgb[currentBuildIndex][0], x, y, w, h, 0, 0, 0)) {
                        graphics.drawRGB(cacheRgb[currentBuildIndex][0], 0, w, x, y, w, h, hasAlpha);
                    }
                } else {
                    if (images == null || images[currentBuildIndex] == null) {
                        buildCacheImages(currentBuildIndex, 0, 0, 0);
                    }
                    int ox;
                    int oy;
                    if (GameConfig.byteModuleOffsets) {
                        ox = moduleOffsetX[module] & 255;
                        oy = moduleOffsetY[module] & 255;
                    } else if (GameConfig.shortModuleOffsets) {
                        ox = moduleOffsetXS[module];
                        oy = moduleOffsetYS[module];
                    } else {
                        ox = 0;
                        oy = 0;
                    }

                    if (GameConfig.useRotatedImages) {
                        int rot;
                        if ((rot = flipMap[flags & 7]) > 2) {
                            rot = 0;
                        }
                        img = images[currentBuildIndex][rot];

                        if (flipMap[flags & 7] == 2) {
                            ox = img.getWidth() - (ox + w);
                        } else if (flipMap[flags & 7] == 1) {
                            oy = img.getHeight() - (oy + h);
                        }
                    } else {
                        img = images[currentBuildIndex][0];
                    }

                    if (GameConfig.clipDrawImage) {
                        int clipX = graphics.getClipX();
                        int clipY = graphics.getClipY();
                        int clipWidth = graphics.getClipWidth();
                        int clipHeight = graphics.getClipHeight();
                        int cx1 = x;
                        int cy1 = y;
                        int cx2 = x + w;
                        int cy2 = y + h;
                        if (x < clipX) cx1 = clipX;
                        if (y < clipY) cy1 = clipY;
                        if (cx2 > clipX + clipWidth) cx2 = clipX + clipWidth;
                        if (cy2 > clipY + clipHeight) cy2 = clipY + clipHeight;
                        graphics.setClip(cx1, cy1, cx2 - cx1, cy2 - cy1);

                        if (recordDraw(img, x, y, w, h, 0, ox, oy)) {
                            graphics.drawImage(img, x - ox, y - oy, 0);
                        }
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    } else if (recordDraw(img, x, y, w, h, flipMap[flags & 7], ox, oy)) {
                        graphics.drawRegion(img, ox, oy, w, h, flipMap[flags & 7], x, y, 0);
                    }
                }
            }

            if (GameConfig.useExternalImages) {
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                int cx1 = x;
                int cy1 = y;
                int cx2 = x + w;
                int cy2 = y + h;
                if (x < clipX) cx1 = clipX;
                if (y < clipY) cy1 = clipY;
                if (cx2 > clipX + clipWidth) cx2 = clipX + clipWidth;
                if (cy2 > clipY + clipHeight) cy2 = clipY + clipHeight;
                graphics.setClip(cx1, cy1, cx2 - cx1, cy2 - cy1);
                if (GameConfig.byteModuleOffsets) {
                    if (recordDraw(img, x, y, w, h, 0, moduleOffsetX[module] & 255, moduleOffsetY[module] & 255)) {
                        graphics.drawImage(cacheImages[currentBuildIndex], x - (moduleOffsetX[module] & 255), y - (moduleOffsetY[module] & 255), Graphics.TOP | Graphics.LEFT);
                    }
                } else if (GameConfig.shortModuleOffsets && recordDraw(img, x, y, w, h, 0, moduleOffsetXS[module], moduleOffsetYS[module])) {
                    graphics.drawImage(cacheImages[currentBuildIndex], x - moduleOffsetXS[module], y - moduleOffsetYS[module], Graphics.TOP | Graphics.LEFT);
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }

            if (GameConfig.modulePixels && (!GameConfig.useBsFlags || (bsFlags & 16777216) != 0)) {
                if (GameConfig.shortPixels) {
                    return;
                }
                if (!GameConfig.useBsFlags || (bsFlags & 16777216) != 0) {
                    if (images != null && images[currentBuildIndex] != null) {
                        img = images[currentBuildIndex][module];
                    }

                    if (GameConfig.pngModuleImages && GameConfig.usePrecomputedCrc) {
                        if (img == null) {
                            img = encodePng(currentBuildIndex, false, decodeBytes(module), w, h, 0);
                            if (GameConfig.countImages) {
                                imageCount++;
                                imageBytes += img.getWidth() * img.getHeight();
                            }
                        }
                        if (img == null) return;
                        if (recordDraw(img, x, y, img.getWidth(), img.getHeight(), 0, 0, 0)) {
                            graphics.drawImage(img, x, y, 0);
                        }
                    } else if (GameConfig.usePng) {
                        int[] rgb = transformRgb(decodeRgb(module), w, h, flags);
                        if (recordDraw(rgb, x, y, w, h, 0, 0, 0)) {
                            graphics.drawRGB(rgb, 0, w, x, y, w, h, true);
                        }
                    } else {
                        if (img == null) {
                            int[] rgb;
                            if ((rgb = decodeRgb(module)) == null) {
                                if (GameConfig.logWarnings) {
                                    System.out.println("DecodeImage() FAILED !");
                                }
                                return;
                            }
                            if (GameConfig.useRgbDraw) {
                                int[] transformed = transformRgb(rgb, w, h, flags);
                                if (GameConfig.clipRgbAtOrigin) {
                                    int dstW = w;
                                    int dstH = h;
                                    int srcX = 0;
                                    int srcY = 0;
                                    if (x < 0) {
                                        dstW += x;
                                        srcX = -x;
                                        x = 0;
                                    }
                                    if (y < 0) {
                                        dstH += y;
                                        srcY = -y;
                                        y = 0;
                                    }
                                    if (dstW > 0 && dstH > 0) {
                                        graphics.drawRGB(transformed, srcY * w + srcX, w, x, y, dstW, dstH, hasAlpha);
                                    }
                                    return;
                                }
                                graphics.drawRGB(transformed, 0, w, x, y, w, h, hasAlpha);
                                return;
                            }
                            img = Image.createRGBImage(rgb, w, h, hasAlpha);
                        }

                        int width = img.getWidth();
                        int height = img.getHeight();
                        storeCacheEntry(module, img);
                        if (recordDraw(img, x, y, width, height, flipMap[flags & 7], 0, 0)) {
                            if (flipMap[flags & 7] == 0) {
                                graphics.drawImage(img, x, y, 0);
                            } else {
                                graphics.drawRegion(img, 0, 0, width, height, flipMap[flags & 7], x, y, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void initCrcTable() {
        if (GameConfig.pngModuleImages) {
            outBuffer = new byte[GameConfig.pngBufferSize];

            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 8; k > 0; k--) {
                    if ((c & 1) == 1) {
                        c = c >>> 1 ^ 0xedb88320;
                    } else {
                        c >>>= 1;
                    }
                }
                crcTable[n] = c;
            }
        }
    }

    private static void appendBytes(byte[] data) {
        if (GameConfig.pngModuleImages) {
            System.arraycopy(data, 0, outBuffer, outPos, data.length);
            outPos += data.length;
        }
    }

    private static void appendInt(int value) {
        if (GameConfig.pngModuleImages) {
            outBuffer[outPos++] = (byte) (value >> 24 & 255);
            outBuffer[outPos++] = (byte) (value >> 16 & 255);
            outBuffer[outPos++] = (byte) (value >> 8 & 255);
            outBuffer[outPos++] = (byte) (value & 255);
        }
    }

    private static void appendChunk(byte[] type, int length) {
        if (GameConfig.pngModuleImages) {
            appendInt(length);
            idatStart = outPos;
            appendBytes(type);
        }
    }

    private void writeChunkCrc() {
        if (GameConfig.pngModuleImages) {
            if (GameConfig.usePrecomputedCrc) {
                if (GameConfig.useBsFlags && (bsFlags & 33554432) == 0) {
                    appendInt(crc32(outBuffer, idatStart, outPos - idatStart, 0));
                } else {
                    switch (chunkStep) {
                        case 0:
                            appendInt(crcFrameSizes[frameIndex]);
                            break;
                        case 1:
                            appendInt(crcStored[frameSlot]);
                            break;
                        case 2:
                            appendInt(crcChecks[frameSlot]);
                            break;
                        case 3:
                            appendInt(crcSums[frameIndex]);
                            break;
                        default:
                            break;
                    }
                }
                chunkStep++;
                return;
            }
            appendInt(crc32(outBuffer, idatStart, outPos - idatStart, 0));
        }
    }

    private Image createFrameImage(int index, boolean alpha, int frame, int w, int h, int flags) {
        if (GameConfig.pngModuleImages) {
            frameIndex = frame;
            return encodePng(index, alpha, decodeBytes(frame), w, h, flags);
        }
        return null;
    }

    // Wraps indexed pixel data in an uncompressed PNG and decodes it into an Image.

    private Image encodePng(int slot, boolean alpha, byte[] data, int w, int h, int flags) {
        if (GameConfig.pngModuleImages) {
            if (GameConfig.usePrecomputedCrc) {
                frameSlot = slot;
                chunkStep = 0;
            }

            if (w != 0 && h != 0) {
                if (GameConfig.rotatedModules && (flags & 4) != 0) {
                    int swap = w;
                    w = h;
                    h = swap;
                }

                outPos = 0;
                appendBytes(pngSignature);
                appendChunk(ihdrTag, 13);
                appendInt(w);
                appendInt(h);
                appendBytes(colorTypeBytes);
                writeChunkCrc();

                if (alpha) {
                    // palette chunks are already in the buffer from the previous image
                    if (GameConfig.shortPixels) {
                        outPos += 12 + palettes16[slot].length * 3;
                        if (hasAlpha) {
                            outPos += 12 + palettes16[slot].length;
                        }
                    } else {
                        outPos += 12 + palettes32[slot].length * 3;
                        if (hasAlpha) {
                            outPos += 12 + palettes32[slot].length;
                        }
                    }
                    if (GameConfig.usePrecomputedCrc) {
                        chunkStep++;
                        chunkStep++;
                    }
                } else {
                    int length;
                    if (GameConfig.shortPixels) {
                        length = palettes16[slot].length;
                    } else {
                        length = palettes32[slot].length;
                    }

                    appendChunk(plteTag, length * 3);
                    for (int k = 0; k < length; k++) {
                        int color;
                        if (GameConfig.shortPixels) {
                            color = palettes16[slot][k];
                        } else {
                            color = palettes32[slot][k];
                        }
                        outBuffer[outPos++] = (byte) ((color & 16711680) >>> 16);
                        outBuffer[outPos++] = (byte) ((color & 65280) >>> 8);
                        outBuffer[outPos++] = (byte) (color & 255);
                    }
                    writeChunkCrc();

                    if (hasAlpha) {
                        appendChunk(trnsTag, length);
                        for (int k = 0; k < length; k++) {
                            if (GameConfig.shortPixels) {
                                outBuffer[outPos++] = (byte) ((palettes16[slot][k] & -16777216) >>> 24);
                            } else {
                                outBuffer[outPos++] = (byte) ((palettes32[slot][k] & -16777216) >>> 24);
                            }
                        }
                        writeChunkCrc();
                    } else if (GameConfig.usePrecomputedCrc) {
                        chunkStep++;
                    }
                }

                int rawLen = w * h + h;
                appendChunk(idatTag, rawLen + 11);
                System.arraycopy(zlibHeader, 0, outBuffer, outPos, 3);
                outPos += 3;
                outBuffer[outPos++] = (byte) (rawLen & 255);
                outBuffer[outPos++] = (byte) ((rawLen & 65280) >> 8);
                outBuffer[outPos++] = (byte) (~rawLen & 255);
                outBuffer[outPos++] = (byte) ((~rawLen & 65280) >> 8);

                int filterStart = outPos;
                int i;
                switch (flags & 7) {
                    case 0:
                        for (i = 0; i < h; i++) {
                            outBuffer[outPos++] = 0;
                            System.arraycopy(data, i * w, outBuffer, outPos, w);
                            outPos += w;
                        }
                        break;

                    case 1:
                        if (GameConfig.flippedModules) {
                            for (i = 0; i < h; i++) {
                                int idx = (i + 1) * w;
                                outBuffer[outPos++] = 0;
                                for (int j = 0; j < w; j++) {
                                    outBuffer[outPos++] = data[--idx];
                                }
                            }
                        }
                        break;

                    case 2:
                        if (GameConfig.flippedModules) {
                            for (i = 0; i < h; i++) {
                                outBuffer[outPos++] = 0;
                                System.arraycopy(data, (h - i - 1) * w, outBuffer, outPos, w);
                                outPos += w;
                            }
                        }
                        break;

                    case 3:
                        if (GameConfig.flippedModules) {
                            for (i = 0; i < h; i++) {
                                int idx = (h - i) * w;
                                outBuffer[outPos++] = 0;
                                for (int j = 0; j < w; j++) {
                                    outBuffer[outPos++] = data[--idx];
                                }
                            }
                        }
                        break;

                    case 4:
                        if (GameConfig.rotatedModules) {
                            for (i = 0; i < h; i++) {
                                outBuffer[outPos++] = 0;
                                for (int j = 0; j < w; j++) {
                                    outBuffer[outPos++] = data[(w - 1 - j) * h + i];
                                }
                            }
                        }
                        break;

                    case 5:
                        if (GameConfig.rotatedModules && GameConfig.flippedModules) {
                            for (i = 0; i < h; i++) {
                                outBuffer[outPos++] = 0;
                                for (int j = 0; j < w; j++) {
                                    outBuffer[outPos++] = data[(w - 1 - j) * h + (h - 1 - i)];
                                }
                            }
                        }
                        break;

                    case 6:
                        if (GameConfig.rotatedModules && GameConfig.flippedModules) {
                            for (i = 0; i < h; i++) {
                                outBuffer[outPos++] = 0;
                                for (int j = 0; j < w; j++) {
                                    outBuffer[outPos++] = data[j * h + i];
                                }
                            }
                        }
                        break;

                    case 7:
                        if (GameConfig.rotatedModules && GameConfig.flippedModules) {
                            for (i = 0; i < h; i++) {
                                outBuffer[outPos++] = 0;
                                for (int j = 0; j < w; j++) {
                                    outBuffer[outPos++] = data[j * h + (h - 1 - i)];
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }

                if (GameConfig.usePrecomputedCrc && (!GameConfig.useBsFlags || (bsFlags & 33554432) != 0)) {
                    appendInt(crcValues[frameIndex]);
                } else {
                    appendInt((int) adler32(1L, outBuffer, filterStart, rawLen));
                }
                writeChunkCrc();
                appendBytes(iendChunk);

                return Image.createImage(outBuffer, 0, outPos);
            }
            return null;
        }
        return null;
    }

    private static int crc32(byte[] data, int offset, int length, int crc) {
        if (GameConfig.pngModuleImages) {
            int c = ~crc;
            while (length-- != 0) {
                c = crcTable[(c ^ data[offset++]) & 255] ^ c >>> 8;
            }
            return ~c;
        }
        return 0;
    }

    private static long adler32(long adler, byte[] data, int offset, int length) {
        if (GameConfig.pngModuleImages) {
            long s1 = adler & 65535L;
            long s2 = adler >> 16 & 65535L;

            while (length > 0) {
                int k = length < 5552 ? length : 5552;
                length -= k;
                while (k-- > 0) {
                    s1 += (long) (data[offset++] & 255);
                    s2 += s1;
                }
                s1 %= 65521L;
                s2 %= 65521L;
            }
            return s2 << 16 | s1;
        }
        return 0L;
    }

    private int[] getRgb(int index) {
        return identity(decodeRgb(index));
    }

    private static int[] identity(int[] p) {
        return p;
    }

    public static void initCache(int size) {
        if (GameConfig.cacheSlots) {
            cacheKeys = new short[size][];
            cacheOwners = new Sprite[size][];
            cacheHead = new int[size];
            cacheSize = new int[size];
        }
    }

    public static void allocateCacheSlot(int index, int count) {
        if (GameConfig.cacheSlots) {
            cacheSize[index] = count;
            cacheKeys[index] = new short[count];
            cacheOwners[index] = new Sprite[count];
            for (int i = 0; i < cacheKeys[index].length; i++) {
                cacheKeys[index][i] = -1;
            }
        }
    }

    public static void clearCacheSlot(int index) {
        if (GameConfig.cacheSlots) {
            cacheKeys[index] = null;
            cacheOwners[index] = null;
            cacheHead[index] = 0;
            cacheSize[index] = 0;
        }
    }

    public final void setCacheSlot(int slot) {
        if (GameConfig.cacheSlots) {
            cacheSlot = slot;
            if (GameConfig.pngModuleImages) {
                return;
            }
            if (GameConfig.shortPixels) {
                if (cache16Frames == null) {
                    cache16Frames = new short[paletteCount][][];
                    for (int i = 0; i < paletteCount; i++) {
                        cache16Frames[i] = new short[moduleCount][];
                    }
                }
            } else if (!GameConfig.usePng) {
                if (GameConfig.useRgbDraw) {
                    return;
                }
                if (images == null) {
                    images = new Image[paletteCount][];
                    for (int i = 0; i < paletteCount; i++) {
                        images[i] = new Image[moduleCount];
                    }
                }
            }
        }
    }

    private void storeCacheEntry(int index, Object entry) {
        if (GameConfig.cacheSlots && cacheSlot >= 0) {
            if (GameConfig.shortPixels) {
                if (cache16Frames[currentBuildIndex][index] != null) {
                    return;
                }
            } else if (images[currentBuildIndex][index] != null) {
                return;
            }

            int head = cacheHead[cacheSlot];
            short oldKey = cacheKeys[cacheSlot][head];
            int oldFrame = oldKey >> 10;
            int oldIndex = oldKey & 1023;

            // evict the entry previously stored at this position
            Sprite owner;
            if (oldKey >= 0 && (owner = cacheOwners[cacheSlot][head]) != null) {
                if (GameConfig.shortPixels) {
                    owner.cache16Frames[oldFrame][oldIndex] = null;
                } else {
                    owner.images[oldFrame][oldIndex] = null;
                }
            }

            short newKey = (short) ((index & 1023) + (currentBuildIndex << 10));
            cacheKeys[cacheSlot][head] = newKey;
            cacheOwners[cacheSlot][head] = this;
            cacheHead[cacheSlot] = (cacheHead[cacheSlot] + 1) % cacheSize[cacheSlot];

            if (GameConfig.shortPixels) {
                cache16Frames[currentBuildIndex][index] = (short[]) entry;
                return;
            }
            images[currentBuildIndex][index] = (Image) entry;
        }
    }

    private int[] decodeRgb(int index) {
        if (GameConfig.decodeToRgb) {
            if (GameConfig.shortDataOffsets) {
                if (crcOffsets == null) return null;
            } else if (crcOffsetsInt == null) return null;

            if (pngData == null) return null;

            if (GameConfig.moduleBounds && cacheCount != 0 && (moduleBoundsX[index] != readModuleWidth(index)
                    || moduleBoundsY[index] != readModuleHeight(index))) {
                decodeRows(pngData, getCrcOffset(index), readModuleWidth(index), readModuleHeight(index));
                return rgbBuffer;
            }

            decodeRows(pngData, getCrcOffset(index), getModuleWidth(index), getModuleHeight(index));
            return rgbBuffer;
        }
        return null;
    }

    private short[] decode16(int index) {
        if (GameConfig.shortPixels) {
            if (GameConfig.shortDataOffsets) {
                if (crcOffsets == null) return null;
            } else if (crcOffsetsInt == null) return null;

            if (pngData == null) return null;
            decodeRows(pngData, getCrcOffset(index), getModuleWidth(index), getModuleHeight(index));
            return shortBuffer;
        }
        return null;
    }

    private byte[] decodeBytes(int index) {
        if (GameConfig.shortDataOffsets) {
            if (crcOffsets == null) return null;
        } else if (crcOffsetsInt == null) return null;

        if (pngData == null) return null;
        decodeRows(pngData, getCrcOffset(index), getModuleWidth(index), getModuleHeight(index));
        return byteBuffer;
    }

    private byte[] decodeSlice(byte[] data, int offset, int w, int h) {
        decodeRows(data, offset, w, h);
        return byteBuffer;
    }

    private void decodeRows(byte[] data, int offset, int w, int h) {
        int pixelIdx = 0;
        int total = w * h;
        if (GameConfig.decodeToRgb) {
            if (rgbBuffer == null) {
                rgbBuffer = new int[GameConfig.pixelBufferSize];
            }
        } else if (GameConfig.shortPixels) {
            if (shortBuffer == null) {
                shortBuffer = new short[GameConfig.pixelBufferSize];
            }
        } else if (byteBuffer == null) {
            byteBuffer = new byte[GameConfig.pixelBufferSize];
        }

        short[] ss = null;
        int[] ii = null;
        if (GameConfig.shortPixels) {
            if (palettes16 == null) {
                return;
            }
            ss = palettes16[currentBuildIndex];
        }
        if (GameConfig.decodeToRgb) {
            if (palettes32 == null) {
                return;
            }
            ii = palettes32[currentBuildIndex];
        }

        int rgbV = 0;
        short sV = 0;
        byte bV = 0;

        if (GameConfig.formatRleMask && dataFormat == 25840) {
            while (pixelIdx < total) {
                int code = data[offset++] & 255;
                if (GameConfig.decodeToRgb) {
                    rgbV = ii[code & bitMask];
                } else if (GameConfig.shortPixels) {
                    sV = ss[code & bitMask];
                } else {
                    bV = (byte) (code & bitMask);
                }

                int repeat = code >> bitShift;
                while (repeat-- >= 0) {
                    if (GameConfig.decodeToRgb) {
                        rgbBuffer[pixelIdx++] = rgbV;
                    } else if (GameConfig.shortPixels) {
                        shortBuffer[pixelIdx++] = sV;
                    } else {
                        byteBuffer[pixelIdx++] = bV;
                    }
                }
            }
        } else if (GameConfig.formatRle && dataFormat == 10225) {
            while (pixelIdx < total) {
                int code;
                if ((code = data[offset++] & 255) > 127) {
                    int index = data[offset++] & 255;
                    if (GameConfig.decodeToRgb) {
                        rgbV = ii[index];
                    } else if (GameConfig.shortPixels) {
                        sV = ss[index];
                    } else {
                        bV = (byte) index;
                    }

                    code -= 128;
                    while (code-- > 0) {
                        if (GameConfig.decodeToRgb) {
                            rgbBuffer[pixelIdx++] = rgbV;
                        } else if (GameConfig.shortPixels) {
                            shortBuffer[pixelIdx++] = sV;
                        } else {
                            byteBuffer[pixelIdx++] = bV;
                        }
                    }
                } else if (GameConfig.decodeToRgb) {
                    rgbBuffer[pixelIdx++] = ii[code];
                } else if (GameConfig.shortPixels) {
                    shortBuffer[pixelIdx++] = ss[code];
                } else {
                    byteBuffer[pixelIdx++] = (byte) code;
                }
            }
        } else if (GameConfig.formatRleRaw && dataFormat == 22258) {
            while (pixelIdx < total) {
                int code;
                if ((code = data[offset++] & 255) > 127) {
                    code -= 128;
                    while (code-- > 0) {
                        if (GameConfig.decodeToRgb) {
                            rgbBuffer[pixelIdx++] = ii[data[offset++] & 255];
                        } else if (GameConfig.shortPixels) {
                            shortBuffer[pixelIdx++] = ss[data[offset++] & 255];
                        } else {
                            byteBuffer[pixelIdx++] = (byte) (data[offset++] & 255);
                        }
                    }
                } else {
                    if (GameConfig.decodeToRgb) {
                        rgbV = ii[data[offset++] & 255];
                    } else if (GameConfig.shortPixels) {
                        sV = ss[data[offset++] & 255];
                    } else {
                        bV = (byte) (data[offset++] & 255);
                    }
                    while (code-- > 0) {
                        if (GameConfig.decodeToRgb) {
                            rgbBuffer[pixelIdx++] = rgbV;
                        } else if (GameConfig.shortPixels) {
                            shortBuffer[pixelIdx++] = sV;
                        } else {
                            byteBuffer[pixelIdx++] = bV;
                        }
                    }
                }
            }
        } else if (GameConfig.format4Bit && dataFormat == 5632) {
            while (pixelIdx < total) {
                byte packed = data[offset++];
                if (GameConfig.decodeToRgb) {
                    rgbBuffer[pixelIdx++] = ii[packed >> 4 & 15];
                    rgbBuffer[pixelIdx++] = ii[packed & 15];
                } else if (GameConfig.shortPixels) {
                    shortBuffer[pixelIdx++] = ss[packed >> 4 & 15];
                    shortBuffer[pixelIdx++] = ss[packed & 15];
                } else {
                    byteBuffer[pixelIdx++] = (byte) (packed >> 4 & 15);
                    byteBuffer[pixelIdx++] = (byte) (packed & 15);
                }
            }
        } else if (GameConfig.format2Bit && dataFormat == 1024) {
            while (pixelIdx < total) {
                byte packed = data[offset++];
                if (GameConfig.decodeToRgb) {
                    rgbBuffer[pixelIdx++] = ii[packed >> 6 & 3];
                    rgbBuffer[pixelIdx++] = ii[packed >> 4 & 3];
                    rgbBuffer[pixelIdx++] = ii[packed >> 2 & 3];
                    rgbBuffer[pixelIdx++] = ii[packed & 3];
                } else if (GameConfig.shortPixels) {
                    shortBuffer[pixelIdx++] = ss[packed >> 6 & 3];
                    shortBuffer[pixelIdx++] = ss[packed >> 4 & 3];
                    shortBuffer[pixelIdx++] = ss[packed >> 2 & 3];
                    shortBuffer[pixelIdx++] = ss[packed & 3];
                } else {
                    byteBuffer[pixelIdx++] = (byte) (packed >> 6 & 3);
                    byteBuffer[pixelIdx++] = (byte) (packed >> 4 & 3);
                    byteBuffer[pixelIdx++] = (byte) (packed >> 2 & 3);
                    byteBuffer[pixelIdx++] = (byte) (packed & 3);
                }
            }
        } else if (GameConfig.format1Bit && dataFormat == 512) {
            while (pixelIdx < total) {
                byte packed = data[offset++];
                if (GameConfig.decodeToRgb) {
                    rgbBuffer[pixelIdx++] = ii[packed >> 7 & 1];
                    rgbBuffer[pixelIdx++] = ii[packed >> 6 & 1];
                    rgbBuffer[pixelIdx++] = ii[packed >> 5 & 1];
                    rgbBuffer[pixelIdx++] = ii[packed >> 4 & 1];
                    rgbBuffer[pixelIdx++] = ii[packed >> 3 & 1];
                    rgbBuffer[pixelIdx++] = ii[packed >> 2 & 1];
                    rgbBuffer[pixelIdx++] = ii[packed >> 1 & 1];
                    rgbBuffer[pixelIdx++] = ii[packed & 1];
                } else if (GameConfig.shortPixels) {
                    shortBuffer[pixelIdx++] = ss[packed >> 7 & 1];
                    shortBuffer[pixelIdx++] = ss[packed >> 6 & 1];
                    shortBuffer[pixelIdx++] = ss[packed >> 5 & 1];
                    shortBuffer[pixelIdx++] = ss[packed >> 4 & 1];
                    shortBuffer[pixelIdx++] = ss[packed >> 3 & 1];
                    shortBuffer[pixelIdx++] = ss[packed >> 2 & 1];
                    shortBuffer[pixelIdx++] = ss[packed >> 1 & 1];
                    shortBuffer[pixelIdx++] = ss[packed & 1];
                } else {
                    byteBuffer[pixelIdx++] = (byte) (packed >> 7 & 1);
                    byteBuffer[pixelIdx++] = (byte) (packed >> 6 & 1);
                    byteBuffer[pixelIdx++] = (byte) (packed >> 5 & 1);
                    byteBuffer[pixelIdx++] = (byte) (packed >> 4 & 1);
                    byteBuffer[pixelIdx++] = (byte) (packed >> 3 & 1);
                    byteBuffer[pixelIdx++] = (byte) (packed >> 2 & 1);
                    byteBuffer[pixelIdx++] = (byte) (packed >> 1 & 1);
                    byteBuffer[pixelIdx++] = (byte) (packed & 1);
                }
            }
        } else if (GameConfig.format8Bit && dataFormat == 22018) {
            while (pixelIdx < total) {
                if (GameConfig.decodeToRgb) {
                    rgbBuffer[pixelIdx++] = ii[data[offset++] & 255];
                } else if (GameConfig.shortPixels) {
                    shortBuffer[pixelIdx++] = ss[data[offset++] & 255];
                } else {
                    byteBuffer[pixelIdx++] = (byte) (data[offset++] & 255);
                }
            }
        }

        // pad width and height to even sizes using the first transparent color
        if (GameConfig.evenImageSizes) {
            if (GameConfig.decodeToRgb) {
                rgbV = 0;
                for (int k = 0; k < palettes32[0].length; k++) {
                    if (palettes32[0][k] >> 24 == 0) {
                        rgbV = k;
                        break;
                    }
                }
            } else if (GameConfig.shortPixels) {
                sV = 0;
                for (int k = 0; k < palettes16[0].length; k++) {
                    if (palettes16[0][k] >> 24 == 0) {
                        sV = (short) k;
                        break;
                    }
                }
            } else {
                bV = 0;
                for (int k = 0; k < palettes32[0].length; k++) {
                    if (palettes32[0][k] >> 24 == 0) {
                        bV = (byte) k;
                        break;
                    }
                }
            }

            int stride = w + w % 2;
            int padded;
            if ((padded = h + h % 2) != h) {
                for (int k = 0; k < stride; k++) {
                    if (GameConfig.decodeToRgb) {
                        rgbBuffer[h * stride + k] = rgbV;
                    } else if (GameConfig.shortPixels) {
                        shortBuffer[h * stride + k] = sV;
                    } else {
                        byteBuffer[h * stride + k] = bV;
                    }
                }
            }

            for (int k = h - 1; k >= 0; k--) {
                if (GameConfig.decodeToRgb) {
                    System.arraycopy(rgbBuffer, w * k, rgbBuffer, stride * k, w);
                    if (stride != w) {
                        rgbBuffer[k * stride + w] = rgbV;
                    }
                } else if (GameConfig.shortPixels) {
                    System.arraycopy(shortBuffer, w * k, shortBuffer, stride * k, w);
                    if (stride != w) {
                        shortBuffer[k * stride + w] = sV;
                    }
                } else {
                    System.arraycopy(byteBuffer, w * k, byteBuffer, stride * k, w);
                    if (stride != w) {
                        byteBuffer[k * stride + w] = bV;
                    }
                }
            }
        }
    }

    static int getTextWidth() {
        return textWidth;
    }

    final void loadCharMap(short[] data) {
        if (GameConfig.hashedCharMap) {
            shortMapCount = data[0];
            charMapShort = new short[shortMapCount][];

            int i = 1;
            for (int k = 0; k < shortMapCount; k++) {
                charMapShort[k] = new short[2];
                charMapShort[k][0] = data[i++];
                charMapShort[k][1] = data[i++];
            }

            int pos = i;
            while (pos < data.length) {
                short key = data[pos++];
                short count;
                short[] entry;
                (entry = new short[(count = data[pos++]) * 2 + 2])[0] = charMapShort[key][0];
                entry[1] = charMapShort[key][1];
                for (int k = 0; k < count; k++) {
                    entry[k * 2 + 2] = data[pos++];
                    entry[k * 2 + 3] = data[pos++];
                }
                charMapShort[key] = entry;
            }
            computeMetrics();
        }
    }

    private int lookupCharIndex(int code) {
        int row = code % shortMapCount;
        if (charMapShort[row][0] == code) {
            return charMapShort[row][1];
        }
        int k = 2;
        int length = charMapShort[row].length;
        for (; k < length && charMapShort[row][k] != code; k += 2) {
        }
        if (k >= length) {
            return 1;
        }
        return charMapShort[row][k + 1];
    }

    private void computeMetrics() {
        ascent = -getModuleOffY(0, 0);
        descent = getModuleOffY(0, 1);
        computeLineSpacing();
        lineHeight = ascent + descent;
        computeSpaceWidth();
    }

    private void computeLineSpacing() {
        if (GameConfig.hashedCharMap) {
            lineSpacing = getModuleOffY(0, 2) - getModuleOffY(0, 1);
            return;
        }
        lineSpacing = getModuleHeight(0) >> 1;
    }

    private void computeSpaceWidth() {
        if (GameConfig.hashedCharMap) {
            spaceWidth = getModuleOffX(lookupCharIndex(32), 0);
            return;
        }
        spaceWidth = getModuleWidth(0);
    }

    final int getLineHeight() {
        if (GameConfig.hashedCharMap) {
            return lineHeight;
        }
        return baseHeight;
    }

    final short[] wrapText(String text, int maxWidth) {
        if (lineBreaks == null) {
            lineBreaks = new short[GameConfig.maxLineBreaks];
        }

        int length = text.length();
        short width = 0;
        short breaks = 1;
        short lastSpace = 0;
        int lastSpaceIdx = 0;
        short runWidth = 0;
        boolean italicState = italic;

        for (int i = 0; i < length; i++) {
            char ch;
            if ((ch = text.charAt(i)) == ' ') {
                width += spaceWidth;
                lastSpace = (short) i;
                lastSpaceIdx = 1;
                runWidth = 0;
                if (width > maxWidth) {
                    lastSpaceIdx = 0;
                    int back = lastSpace;
                    while (back >= 0 && text.charAt(back) == ' ') {
                        back--;
                        width -= spaceWidth;
                    }
                    for (; lastSpace < length && text.charAt(lastSpace) == ' '; lastSpace++) {
                    }
                    i = --lastSpace;
                    short[] brA = lineBreaks;
                    short brB = (short) (breaks + 1);
                    brA[breaks] = (short) (lastSpace + 1);
                    short[] wA = lineBreaks;
                    breaks = (short) (brB + 1);
                    wA[brB] = (short) (width - 0);
                    width = 0;
                }
            } else if (GameConfig.useMarkup && ch == '\\') {
                i++;
                if (text.charAt(i) == '^') {
                    italicState = !italicState;
                }
            } else if (ch == '\n') {
                short[] brA = lineBreaks;
                short brB = (short) (breaks + 1);
                brA[breaks] = (short) i;
                short[] wA = lineBreaks;
                breaks = (short) (brB + 1);
                wA[brB] = width;
                width = 0;
                runWidth = 0;
            } else {
                int code;
                if (ch < ' ') {
                    if (ch == '\u0001') {
                        i++;
                        continue;
                    }
                    if (ch != '\u0002') {
                        continue;
                    }
                    i++;
                    code = text.charAt(i);
                } else if (GameConfig.hashedCharMap) {
                    code = lookupCharIndex((short) (ch & 65535));
                } else {
                    code = charMap[ch] & 255;
                }

                int advance;
                if (GameConfig.hashedCharMap) {
                    if (code > getFrameTotal()) {
                        if (GameConfig.logWarnings) {
                            System.out.println((new StringBuffer()).append("Character not available: c = ").append(code).toString());
                        }
                        code = 0;
                    }
                    advance = getModuleOffX(code, 0) + letterSpacing;
                } else if (GameConfig.frameGlyphs) {
                    measureBounds(boundsBuffer, code, 0, 0, 0);
                    advance = boundsBuffer[2] - boundsBuffer[0] + letterSpacing;
                } else {
                    if (code >= getFrameModuleCount(0)) {
                        if (GameConfig.logWarnings) {
                            System.out.println((new StringBuffer()).append("Character not available: c = ").append(code).toString());
                        }
                        code = 0;
                    }

                    int module;
                    if (GameConfig.packedFrameData) {
                        module = frameModulesPacked[code << 2] & 255;
                    } else {
                        module = fmModules[code] & 255;
                    }
                    if (module >= moduleCount) {
                        if (GameConfig.logWarnings) {
                            System.out.println((new StringBuffer()).append("Character module not available: c = ").append(code).append("  m = ").append(module >> 1).toString());
                        }
                        module = 0;
                        code = 0;
                    }
                    if (GameConfig.packedFrameData) {
                        advance = getModuleWidth(module) + frameModulesPacked[(code << 2) + 1] + letterSpacing;
                    } else {
                        advance = getModuleWidth(module) + getGlyphOffX(code) + letterSpacing;
                    }
                }

                if (italicState) {
                    advance++;
                }
                runWidth += advance;
                if ((width += advance) > maxWidth && lastSpaceIdx != 0) {
                    lastSpaceIdx = 0;
                    int back = lastSpace;
                    while (back >= 0 && text.charAt(back) == ' ') {
                        back--;
                        width -= spaceWidth;
                    }
                    short[] brA = lineBreaks;
                    short brB = (short) (breaks + 1);
                    brA[breaks] = (short) (lastSpace + 1);
                    short[] wA = lineBreaks;
                    breaks = (short) (brB + 1);
                    wA[brB] = (short) (width - runWidth);
                    width = 0;
                    i = lastSpace;
                }
            }
        }

        if (width != 0) {
            short[] brA = lineBreaks;
            short brB = (short) (breaks + 1);
            brA[breaks] = (short) length;
            short[] wA = lineBreaks;
            breaks = (short) (brB + 1);
            wA[brB] = width;
        }
        lineBreaks[0] = (short) (breaks / 2);
        return lineBreaks;
    }

    final String wrapString(String text, int maxWidth) {
        String result = "";
        short start = 0;
        short[] wrapped = wrapText(text, maxWidth);
        for (int i = 0; i < wrapped[0]; i++) {
            if (start != 0 && text.charAt(start) != '\n') {
                result = (new StringBuffer()).append(result).append("\n").toString();
            }
            result = (new StringBuffer()).append(result).append(text.substring(start, wrapped[(i << 1) + 1])).toString();
            start = wrapped[(i << 1) + 1];
        }
        return result;
    }

    final void drawLines(Graphics graphics, String text, short[] lines, int x, int y, int firstLine, int lineCount, int align) {
        short totalLines = lines[0];
        int lineH = getLineHeight();
        if (lineCount == -1) {
            lineCount = totalLines;
        }
        if (firstLine + lineCount > totalLines) {
            lineCount = totalLines - firstLine;
        }

        int step = lineSpacing + lineH;
        if ((align & 32) != 0) {
            y -= step * (lineCount - 1);
        } else if ((align & 2) != 0) {
            y -= step * (lineCount - 1) >> 1;
        }
        savedFrame = currentBuildIndex;

        int li = 0;
        for (int n = firstLine; n < totalLines && li <= lineCount - 1; n++, li++) {
            lineStart = n > 0 ? (int) lines[(n - 1) * 2 + 1] : 0;
            lineEnd = lines[n * 2 + 1];
            if (lineStart < text.length() && text.charAt(lineStart) == '\n') {
                lineStart++;
            }

            int lx = x;
            int ly = y + li * step;
            if ((align & 43) != 0) {
                if ((align & 8) != 0) {
                    lx -= lines[(n + 1) * 2];
                } else if ((align & 1) != 0) {
                    lx -= lines[(n + 1) * 2] >> 1;
                }
                if ((align & 32) != 0) {
                    if (GameConfig.hashedCharMap) {
                        ly -= getLineHeight();
                    } else {
                        ly -= getModuleHeight(1);
                    }
                } else if ((align & 2) != 0) {
                    if (GameConfig.hashedCharMap) {
                        ly -= getLineHeight() >> 1;
                    } else {
                        ly -= getModuleHeight(1) >> 1;
                    }
                }
            }
            drawTextInternal(graphics, text, lx, ly, 0, false);
        }
        lineStart = -1;
        lineEnd = -1;
        currentBuildIndex = savedFrame;

        if (GameConfig.sleepAfterText) {
            try {
                Thread.sleep(GameConfig.textSleepMs);
            } catch (Exception ex) {
            }
        }
    }

    final int measureText(String text) {
        measureChars(text, null, 0, 0);
        return textWidth;
    }

    private void measureChars(String text, char[] chars, int start, int end) {
        textWidth = 0;
        textHeight = getLineHeight();
        int run = 0;

        int from;
        int to;
        if (text != null) {
            from = lineStart >= 0 ? lineStart : 0;
            to = lineEnd >= 0 ? lineEnd : text.length();
        } else {
            from = lineStart >= 0 ? lineStart : start;
            to = lineEnd >= 0 ? lineEnd : end;
        }

        boolean italicState = italic;
        for (int i = from; i < to; i++) {
            char ch = text != null ? text.charAt(i) : chars[i];
            if (GameConfig.useMarkup && ch == '\\') {
                i++;
                if ((text != null ? text.charAt(i) : chars[i]) == '^') {
                    italicState = !italicState;
                }
            } else {
                int code;
                if (ch > ' ') {
                    if (GameConfig.logWarnings) {
                        if (GameConfig.hashedCharMap) {
                            if (ch > getFrameTotal()) {
                                System.out.println((new StringBuffer()).append("Unknown char: ").append((int) ch).toString());
                                ch = 0;
                            }
                            if (charMapShort == null) {
                                System.out.println("ERROR: _pMapCharShort is null !!!");
                                break;
                            }
                        } else {
                            if (ch > 255) {
                                System.out.println((new StringBuffer()).append("Unknown char: ").append((int) ch).toString());
                                ch = 0;
                            }
                            if (charMap == null) {
                                System.out.println("ERROR: _pMapChar is null !!!");
                                break;
                            }
                        }
                    }
                    code = GameConfig.hashedCharMap ? lookupCharIndex(ch) : charMap[ch] & 255;
                } else {
                    if (ch == ' ') {
                        run += spaceWidth;
                        continue;
                    }
                    if (ch == '\n') {
                        if (run > textWidth) {
                            textWidth = run;
                        }
                        run = 0;
                        textHeight += lineSpacing + getLineHeight();
                        continue;
                    }
                    if (ch == '\u0001') {
                        i++;
                        continue;
                    }
                    if (ch != '\u0002') {
                        continue;
                    }

                    i++;
                    code = text != null ? (int) text.charAt(i) : (int) chars[i];
                }

                int c = code;
                if (GameConfig.hashedCharMap) {
                    if (GameConfig.logWarnings && c > getFrameTotal()) {
                        System.out.println((new StringBuffer()).append("Character not available: c = ").append(c).toString());
                        c = 0;
                    }
                    run += getModuleOffX(c, 0);
                } else if (GameConfig.frameGlyphs) {
                    measureBounds(boundsBuffer, c, 0, 0, 0);
                    run = run + (boundsBuffer[2] - boundsBuffer[0]) + letterSpacing;
                } else {
                    if (GameConfig.logWarnings && c >= getFrameModuleCount(0)) {
                        System.out.println((new StringBuffer()).append("Character not available: c = ").append(c).toString());
                        c = 0;
                    }

                    int module;
                    if (GameConfig.packedFrameData) {
                        module = frameModulesPacked[c << 2] & 255;
                    } else {
                        module = fmModules[c] & 255;
                    }
                    if (GameConfig.logWarnings && module >= moduleCount) {
                        System.out.println((new StringBuffer()).append("Character module not available: c = ").append(c).append("  m = ").append(module).toString());
                        module = 0;
                        c = 0;
                    }

                    if (GameConfig.packedFrameData) {
                        run += getModuleWidth(module) + frameModulesPacked[(c << 2) + 1] + letterSpacing;
                    } else {
                        run += getModuleWidth(module) + getGlyphOffX(c) + letterSpacing;
                    }
                }

                if (italicState) {
                    run++;
                }
            }
        }

        if (run > textWidth) {
            textWidth = run;
        }
        if (GameConfig.hashedCharMap) {
            if (textWidth > 0) {
                textWidth -= letterSpacing;
            }
        } else if (GameConfig.packedFrameData && textWidth > 0) {
            textWidth -= frameModulesPacked[1];
        } else if (textWidth > 0) {
            textWidth -= letterSpacing;
        }
    }

    final void drawText(Graphics graphics, String text, int x, int y, int align) {
        drawTextInternal(graphics, text, x, y, align, true);
    }

    private void drawTextInternal(Graphics graphics, String text, int x, int y, int align, boolean save) {
        drawTextFull(graphics, text, null, 0, 0, x, y, align, save);
    }

    private void drawTextFull(Graphics graphics, String text, char[] chars, int start, int end, int x, int y, int align, boolean save) {
        int ly;
        if (GameConfig.hashedCharMap) {
            ly = y + ascent;
        } else if (GameConfig.packedFrameData) {
            ly = y - frameModulesPacked[2];
        } else {
            ly = y - getGlyphOffY(0);
        }

        int hasText = text != null ? 1 : 0;
        if ((align & 43) != 0) {
            measureChars(text, chars, start, end);
            if ((align & 8) != 0) {
                x -= textWidth;
            } else if ((align & 1) != 0) {
                x -= textWidth >> 1;
            }
            if ((align & 32) != 0) {
                ly -= textHeight;
            } else if ((align & 2) != 0) {
                ly -= textHeight >> 1;
            }
        }

        int startX = x, curY = ly;
        if (save) savedFrame = currentBuildIndex;

        int from, to;
        if (hasText != 0) {
            from = lineStart >= 0 ? lineStart : 0;
            to = lineEnd >= 0 ? lineEnd : text.length();
        } else {
            from = lineStart >= 0 ? lineStart : start;
            to = lineEnd >= 0 ? lineEnd : end;
        }

        for (int i = from; i < to; i++) {
            char ch = text != null ? text.charAt(i) : chars[i];
            if (GameConfig.useMarkup && ch == '\\') {
                i++;
                char esc;
                if ((esc = text != null ? text.charAt(i) : chars[i]) == '_') {
                    underline = !underline;
                } else if (esc == '^') {
                    italic = !italic;
                } else {
                    setColor((esc & 255) - 48);
                }
            } else {
                int code;
                if (ch > ' ') {
                    if (GameConfig.logWarnings) {
                        if (ch > 255) {
                            System.out.println((new StringBuffer()).append("Unknown char: ").append((int) ch).toString());
                            ch = 0;
                        }
                        if (GameConfig.hashedCharMap) {
                            if (charMapShort == null) {
                                System.out.println("ERROR: _pMapCharShort is null !!!");
                                break;
                            }
                        } else if (charMap == null) {
                            System.out.println("ERROR: _pMapChar is null !!!");
                            break;
                        }
                    }
                    code = GameConfig.hashedCharMap ? lookupCharIndex(ch) : charMap[ch] & 255;
                } else {
                    if (ch == ' ') {
                        if (underline) {
                            if (GameConfig.hashedCharMap) {
                                int under = lookupCharIndex('_');
                                drawFrameSimple(graphics, under, startX + (spaceWidth - getModuleOffX(under, 0) >> 1), curY, 0);
                            } else if (GameConfig.frameGlyphs) {
                                int under = charMap['_'] & 255;
                                measureBounds(boundsBuffer, under, 0, 0, 0);
                                drawFrameModules(graphics, under, startX + (spaceWidth - boundsBuffer[2] >> 1), curY, 0, 0, 0);
                            } else {
                                int under = charMap['_'] & 255;
                                int mod;
                                if (GameConfig.packedFrameData) {
                                    mod = frameModulesPacked[under << 2] & 255;
                                } else {
                                    mod = fmModules[under] & 255;
                                }
                                drawModule(graphics, 0, under, startX + (spaceWidth - getModuleWidth(mod) >> 1), curY, 0, 0, 0);
                            }
                        }
                        startX += spaceWidth;
                        continue;
                    }
                    if (ch == '\n') {
                        startX = x;
                        curY += lineSpacing + getLineHeight();
                        continue;
                    }
                    if (ch == '\u0001') {
                        i++;
                        char esc;
                        if ((esc = text != null ? text.charAt(i) : chars[i]) < paletteCount) {
                            currentBuildIndex = esc;
                        }
                        if (esc == 255) {
                            currentBuildIndex = savedFrame;
                        }
                        continue;
                    }
                    if (ch != '\u0002') {
                        continue;
                    }
                    i++;
                    code = text != null ? (int) text.charAt(i) : (int) chars[i];
                }

                int glyph = code;
                if (GameConfig.logWarnings) {
                    if (GameConfig.hashedCharMap) {
                        if (glyph > getFrameTotal()) {
                            System.out.println((new StringBuffer()).append("Character not available: c = ").append(glyph).toString());
                            glyph = 0;
                        }
                    } else if (glyph >= getFrameModuleCount(0)) {
                        System.out.println((new StringBuffer()).append("Character not available: c = ").append(glyph).toString());
                        glyph = 0;
                    }
                }

                if (GameConfig.hashedCharMap) {
                    drawFrameSimple(graphics, glyph, startX, curY, 0);
                    if (underline) {
                        int under = lookupCharIndex('_');
                        drawFrameSimple(graphics, under, startX + (getModuleOffX(glyph, 0) - getModuleOffX(under, 0) >> 1), curY, 0);
                    }
                    if (italic) {
                        startX++;
                        drawFrameSimple(graphics, glyph, startX, curY, 0);
                    }
                    startX += getModuleOffX(glyph, 0) + letterSpacing;
                } else if (GameConfig.frameGlyphs) {
                    if (underline && GameConfig.frameGlyphs) {
                        int under = charMap['_'] & 255;
                        measureBounds(boundsBuffer, under, 0, 0, 0);
                        drawFrameModules(graphics, under, startX + (spaceWidth - boundsBuffer[2] >> 1), curY, 0, 0, 0);
                    }
                    drawFrameModules(graphics, glyph, startX, curY, 0, 0, 0);
                    measureBounds(boundsBuffer, glyph, 0, 0, 0);
                    startX = startX + (boundsBuffer[2] - boundsBuffer[0]) + letterSpacing;
                } else {
                    int module;
                    if (GameConfig.packedFrameData) {
                        module = frameModulesPacked[glyph << 2] & 255;
                    } else {
                        module = fmModules[glyph] & 255;
                    }
                    if (GameConfig.logWarnings && module >= moduleCount) {
                        System.out.println((new StringBuffer()).append("Character module not available: c = ").append(glyph).append("  m = ").append(module).toString());
                        module = 0;
                        glyph = 0;
                    }
                    if (underline) {
                        int under = charMap['_'] & 255;
                        int underModule;
                        if (GameConfig.packedFrameData) {
                            underModule = frameModulesPacked[under << 2] & 255;
                        } else {
                            underModule = fmModules[under] & 255;
                        }
                        drawModule(graphics, 0, under, startX + (getModuleWidth(module) - getModuleWidth(underModule) >> 1), curY, 0, 0, 0);
                    }
                    drawModule(graphics, 0, glyph, startX, curY, 0, 0, 0);
                    if (GameConfig.packedFrameData) {
                        startX += getModuleWidth(module) + frameModulesPacked[(glyph << 2) + 1] + letterSpacing;
                    } else {
                        startX += getModuleWidth(module) + getGlyphOffX(glyph) + letterSpacing;
                    }
                }
            }
        }

        if (save) {
            currentBuildIndex = savedFrame;
        }
    }

    final void setColor(int index) {
        if (index < paletteCount) {
            currentBuildIndex = index;
        }
    }

    // Walks every frame and animation in marking mode to record which flip variants each module needs.

    private void buildAll(boolean force, int mask) {
        if (GameConfig.moduleUsage && GameConfig.useOperationMark) {
            if (mask != 0) {
                moduleVisible = new byte[moduleCount];
                for (int i = 0; i < moduleCount; i++) {
                    moduleVisible[i] = (byte) mask;
                }
            }
            if (frameModuleCount == null) {
                return;
            }

            buildMode = 3;
            int length = frameModuleCount.length;
            int count = animLengths == null ? 0 : animLengths.length;
            if (GameConfig.moduleMaps) {
                int savedIdx = getCurrentCache();
                for (int i = -1; i < GameConfig.moduleMapCount; i++) {
                    if (i < 0 || cacheMaps[i] != null) {
                        setCurrentCache(i);
                        if (force) {
                            for (int j = 0; j < length; j++) {
                                drawFrameSimple(null, j, 0, 0, 0);
                            }
                        }
                        for (int j = 0; j < count; j++) {
                            int frames = getAnimLength(j);
                            for (int k = 0; k < frames; k++) {
                                drawFrame(null, j, k, 0, 0, 0);
                            }
                        }
                    }
                }
                setCurrentCache(savedIdx);
            } else {
                if (force) {
                    for (int i = 0; i < length; i++) {
                        drawFrameSimple(null, i, 0, 0, 0);
                    }
                }
                for (int i = 0; i < count; i++) {
                    int frames = getAnimLength(i);
                    for (int j = 0; j < frames; j++) {
                        drawFrame(null, i, j, 0, 0, 0);
                    }
                }
            }
            buildMode = 0;
        }
    }

    private boolean recordDraw(Object o, int x, int y, int w, int h, int transform, int srcX, int srcY) {
        if (o == null) return false;
        if (GameConfig.recordDraws) {
            if (buildMode == 0) return true;
            if (buildMode == 2) {
                frameImages[cacheEnabled][recordCount] = o;
                frameX[cacheEnabled][recordCount] = (short) x;
                frameY[cacheEnabled][recordCount] = (short) y;
                frameW[cacheEnabled][recordCount] = (short) w;
                frameH[cacheEnabled][recordCount] = (short) h;
                frameFlags[cacheEnabled][recordCount] = transform;
                if (!GameConfig.modulePixels) {
                    frameAnchorX[cacheEnabled][recordCount] = (short) srcX;
                    frameAnchorY[cacheEnabled][recordCount] = (short) srcY;
                }
                recordCount++;
                return false;
            }
            return false;
        }
        return true;
    }

    private static int copyChunk(byte[] src, int srcPos, byte[] dst, int count, int dstPos, int stride) {
        for (int i = 0; i < count; i++) {
            dst[i * stride + dstPos] = src[srcPos++];
        }
        return srcPos;
    }

    private static int readShorts(byte[] src, int srcPos, short[] dst, int dstPos, int count, boolean signed) {
        for (int i = 0; i < count; i++) {
            dst[i + dstPos] = signed
                    ? (short) src[srcPos++]
                    : (short) ((src[srcPos++] & 255) + ((src[srcPos++] & 255) << 8));
        }
        return srcPos;
    }

    private static int[] transformRgb(int[] rgb, int w, int h, int flags) {
        if ((flags & 7) == 0) {
            return rgb;
        }
        if (intBuffer == null) {
            intBuffer = new int[GameConfig.pixelBufferSize];
        }

        int out = 0;
        switch (flags & 7) {
            case 1:
                for (int i = 0; i < h; i++) {
                    int idx = (i + 1) * w;
                    for (int j = 0; j < w; j++) {
                        intBuffer[out++] = rgb[--idx];
                    }
                }
                break;
            case 2:
                for (int i = 0; i < h; i++) {
                    System.arraycopy(rgb, (h - i - 1) * w, intBuffer, out, w);
                    out += w;
                }
                break;
            case 3:
                for (int i = 0; i < h; i++) {
                    int idx = (h - i) * w;
                    for (int j = 0; j < w; j++) {
                        intBuffer[out++] = rgb[--idx];
                    }
                }
                break;
            case 4:
                for (int i = 0; i < h; i++) {
                    for (int j = 0; j < w; j++) {
                        intBuffer[out++] = rgb[(w - 1 - j) * h + i];
                    }
                }
                break;
            case 5:
                for (int i = 0; i < h; i++) {
                    for (int j = 0; j < w; j++) {
                        intBuffer[out++] = rgb[(w - 1 - j) * h + (h - 1 - i)];
                    }
                }
                break;
            case 6:
                for (int i = 0; i < h; i++) {
                    for (int j = 0; j < w; j++) {
                        intBuffer[out++] = rgb[j * h + i];
                    }
                }
                break;
            case 7:
                for (int i = 0; i < h; i++) {
                    for (int j = 0; j < w; j++) {
                        intBuffer[out++] = rgb[j * h + (h - 1 - i)];
                    }
                }
                break;
            default:
                break;
        }
        return intBuffer;
    }

    Sprite() {}
}
