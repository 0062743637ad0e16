/*
 * Decodes a GIF stream into a list of full-canvas images, each stored with its display delay, for
 * later lookup by index. decode resets state and closes the stream; readHeader reads the canvas
 * size and global color table, then readContents walks the block sequence until the trailer.
 * Graphic control extensions set disposal, transparency and delay fields that the next image
 * descriptor uses and then clears. Each image is LZW-decoded into an index buffer and painted over
 * a copy of an earlier frame chosen by the previous frame's disposal method. Read failures go to
 * the shared status field, which stops the block loop once it is not STATUS_OK; getFrameCount and
 * getFrame only see frames after decode has run.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GifDecoder {

    private DataInputStream input;
    /**
     * Holds STATUS_OK or an error code; once it holds an error, hasError stops the block loop and
     * sub-block skipping, and decode returns it.
     */
    private int status;


    private int width;
    private int height;
    private boolean hasGlobalColorTable;
    private int globalColorTableSize;
    private int[] globalColorTable;
    private int[] localColorTable;
    /**
     * Points at the current image's local table when it has one, otherwise at the global table; it
     * is null when neither was read, which is treated as a format error.
     */
    private int[] activeColorTable;
    private int backgroundIndex;
    private int backgroundColor;
    /**
     * Background color in effect for the previous frame, used when that frame's disposal method
     * asks to clear its rectangle.
     */
    private int previousBackground;
    private boolean hasLocalColorTable;
    private boolean interlaced;
    private int localColorTableSize;

    private int frameX, frameY;
    private int frameWidth, frameHeight;
    /**
     * Position and size of the previous frame, kept so disposal method 2 can clear exactly that
     * area on the next frame's canvas.
     */
    private int prevFrameX, prevFrameY;
    private int prevFrameWidth, prevFrameHeight;

    private Image currentImage;
    private Image previousImage;

    /**
     * Holds one data sub-block; a sub-block length byte is at most 255, so 256 bytes suffice.
     */
    private byte[] blockBuffer = new byte[256];
    private int blockSize = 0;

    /**
     * Disposal method of the previous frame, applied while building the next one; disposalMethod
     * holds the value read for the frame being decoded. 0 means the previous frame had no graphic
     * control extension, so the next frame starts from a blank canvas.
     */
    private int pendingDisposal = 0;
    private int disposalMethod = 0;



    private boolean hasTransparency = false;
    private int frameDelay = 0;
    private int transparentIndex;
    /**
     * LZW dictionary: entry n is the string of entry prefixTable[n] followed by the byte
     * suffixTable[n]; pixelStack collects a string's bytes in reverse while walking this chain.
     */
    private short[] prefixTable;
    private byte[] suffixTable;
    private byte[] pixelStack;
    private byte[] pixels;
    private Vector frames;
    private int frameCount;

    public final int getFrameCount() {
        return frameCount;
    }

    /**
     * Returns null for an index outside 0..frameCount-1 instead of throwing.
     */
    public final Image getFrame(int frameIndex) {
        Image frame = null;
        if ((frameIndex >= 0) && (frameIndex < frameCount)) {
            ImageHolder holder = (ImageHolder) frames.elementAt(frameIndex);
            frame = holder.image;
        }
        return frame;
    }

    /**
     * Returns the final status; frames finished before an error stay reachable through getFrame.
     */
    public final int decode(DataInputStream stream) {
        status = STATUS_OK;
        frameCount = 0;
        // Resetting the tables keeps a previous call's colors out of this stream.
        frames = new Vector();
        globalColorTable = null;
        localColorTable = null;
        if (stream != null) {
            input = stream;
            readHeader();
            if (!hasError()) {
                readContents();
                if (frameCount < 0) {
                    status = STATUS_FORMAT_ERROR;
                }
            }
        } else {
            status = STATUS_OPEN_ERROR;
        }
        try {
            stream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return status;
    }

    private boolean hasError() {
        if (status != STATUS_OK) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 at end of stream, as InputStream.read does; an I/O exception sets a format error
     * and returns 0.
     */
    private int readByte() {
        int curByte = 0;
        try {
            curByte = input.read();
        } catch (Exception exception) {
            status = STATUS_FORMAT_ERROR;
        }
        return curByte;
    }

    /**
     * Reads one length-prefixed sub-block into blockBuffer and returns the bytes actually read. A
     * length of 0 (block terminator) or -1 at end of stream returns 0; fewer bytes than announced
     * sets a format error.
     */
    private int readBlock() {
        blockSize = readByte();
        int bytesRead = 0;
        if (blockSize > 0) {
            try {
                int i = 0;
                // read may return fewer bytes than asked, so this loops until the sub-block is
                // complete or the stream ends.
                while (bytesRead < blockSize) {
                    i = input.read(blockBuffer, bytesRead, blockSize - bytesRead);
                    if (i == -1) {
                        break;
                    }
                    bytesRead += i;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            if (bytesRead < blockSize) {
                status = STATUS_FORMAT_ERROR;
            }
        }
        return bytesRead;
    }

    /**
     * Builds opaque ARGB colors from RGB triples, e.g. bytes 0x12, 0x34, 0x56 give 0xFF123456. The
     * table always has 256 entries so any 8-bit pixel index is in range; entries past numColors
     * stay 0.
     */
    private int[] readColorTable(int numColors) {
        int byteCount = 3 * numColors;
        int[] table = null;
        byte[] rawData = new byte[byteCount];
        try {
            input.readFully(rawData);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        table = new int[256];
        int i = 0;
        int j = 0;
        while (i < numColors) {
            int r = rawData[j++] & 0xFF;
            int g = rawData[j++] & 0xFF;
            int b = rawData[j++] & 0xFF;
            table[i++] = (0xFF000000 | ((r << 16) | (g << 8) | b));
        }
        return table;
    }

    /**
     * Dispatches on the block introducer byte until the trailer 0x3B or an error: 0x2C starts an
     * image, 0x21 an extension, 0x00 is ignored and anything else is a format error.
     */
    private void readContents() {
        int blockID;
        boolean done = false;
        while (!done && !hasError()) {
            blockID = readByte();
            switch (blockID) {
                case 0x2C:
                    frameX = readShort();
                    frameY = readShort();
                    frameWidth = readShort();
                    frameHeight = readShort();
                    int packedFields = readByte();
                    hasLocalColorTable = (packedFields & 0x80) != 0;
                    interlaced = (packedFields & 0x40) != 0;
                    // Table size is 2 to the power of (low three bits + 1), e.g. bits 010 give 2
                    // << 2 = 8 entries; the maximum is 256.
                    localColorTableSize = 2 << (packedFields & 7);

                    if (hasLocalColorTable) {
                        localColorTable = readColorTable(localColorTableSize);
                        activeColorTable = localColorTable;
                    }
                    else {
                        activeColorTable = globalColorTable;
                        // When the background index equals the transparent index, the background
                        // color becomes fully transparent (0) for later disposal fills.
                        if (backgroundIndex == transparentIndex) {
                            backgroundColor = 0;
                        }
                    }
                    if (activeColorTable == null) {
                        status = STATUS_FORMAT_ERROR;
                    }
                    // Rejects negative sizes and any pixel count that would overflow an int, since
                    // both products size arrays below.
                    if ((frameX < 0) || (frameY < 0) || (frameWidth < 0) || (frameHeight < 0)
                            || (width < 0) || (height < 0)
                            || ((long) frameWidth * frameHeight > Integer.MAX_VALUE)
                            || ((long) width * height > Integer.MAX_VALUE)) {
                        status = STATUS_FORMAT_ERROR;
                    }
                    int tempColor = 0;
                    // The transparent entry is set to 0 so the paint loop skips it; tempColor
                    // keeps the real color so a shared table can be restored after this frame.
                    if (hasTransparency && !hasError()) {
                        if ((transparentIndex >= 0) && (transparentIndex < activeColorTable.length)) {
                            tempColor = activeColorTable[transparentIndex];
                            activeColorTable[transparentIndex] = 0;
                        } else {
                            hasTransparency = false;
                        }
                    }
                    if (!hasError()) {
                        int pixelCount = frameWidth * frameHeight;
                        // The index buffer is reused across frames and only grown.
                        if ((pixels == null) || (pixels.length < pixelCount)) {
                            pixels = new byte[pixelCount];
                        }
                        if (prefixTable == null) {
                            prefixTable = new short[MAX_STACK_SIZE];
                        }
                        if (suffixTable == null) {
                            suffixTable = new byte[MAX_STACK_SIZE];
                        }
                        if (pixelStack == null) {
                            pixelStack = new byte[MAX_STACK_SIZE + 1];
                        }
                        int dataSize = readByte();
                        // Limits the minimum code size so the clear and end codes fit in the
                        // 4096-entry dictionary, i.e. dataSize at most 11; the > 30 test keeps the
                        // shift from overflowing. The break leaves the switch, and the error then
                        // ends the block loop.
                        if ((dataSize < 0) || (dataSize > 30) || ((1 << dataSize) + 2 > MAX_STACK_SIZE)) {
                            status = STATUS_FORMAT_ERROR;
                            break;
                        }
                        // Example: dataSize 2 gives clear code 4, end code 5, first free entry 6,
                        // and 3-bit codes with mask 7.
                        int clear = 1 << dataSize;
                        int endOfInformation = clear + 1;
                        int available = clear + 2;
                        int oldCode = -1;
                        int codeSize = dataSize + 1;
                        int codeMask = (1 << codeSize) - 1;


                        // init prefix and suffix tables
                        for (int i = 0; i < clear; i++) {
                            prefixTable[i] = 0;
                            suffixTable[i] = (byte) i;
                        }

                        // block is a bit accumulator holding bits unread bits; dataCount counts
                        // bytes left in the current sub-block; top is the number of pending bytes
                        // on pixelStack.
                        int block = 0;
                        int blockIndex = 0;
                        int top = 0;
                        int code = 0;
                        int nodeIndex = 0;
                        int pixelIndex = 0;
                        int dataCount = 0;
                        int bits = 0;
                        int first = 0;
                        int indexPixel = 0;

                        // Each pass either pops one pending pixel or, when the stack is empty,
                        // pulls in a byte or a code; only pops advance indexPixel.
                        while (indexPixel < pixelCount) {
                            if (top == 0) {
                                if (bits < codeSize) {
                                    if (dataCount == 0) {
                                        dataCount = readBlock();
                                        if (dataCount <= 0) {
                                            break;
                                        }
                                        blockIndex = 0;
                                    }
                                    // New bytes go above the bits already held, so codes are taken
                                    // from the low end in stream order.
                                    block += (blockBuffer[blockIndex] & 0xFF) << bits;
                                    bits += 8;
                                    blockIndex++;
                                    dataCount--;
                                    continue;
                                }
                                else {
                                    code = block & codeMask;
                                    block >>= codeSize;
                                    bits -= codeSize;
                                    // A code beyond the next free entry cannot be defined, and the
                                    // end code finishes the image.
                                    if ((code > available) || (code == endOfInformation)) {
                                        break;
                                    }
                                    // Clear resets code width and dictionary to their initial
                                    // state; the next code is then emitted as a single byte.
                                    if (code == clear) {
                                        codeSize = dataSize + 1;
                                        codeMask = (1 << codeSize) - 1;
                                        available = clear + 2;
                                        oldCode = -1;
                                        continue;
                                    }
                                    else if (oldCode == -1) {
                                        pixelStack[top++] = suffixTable[code];
                                        oldCode = code;
                                        first = code;
                                    }
                                    else {
                                        nodeIndex = code;
                                        // A code equal to the next free entry is not yet defined;
                                        // its string is the previous string plus that string's
                                        // first byte, so first is pushed and decoding continues
                                        // from oldCode.
                                        if (code == available) {
                                            pixelStack[top++] = (byte) first;
                                            code = oldCode;
                                        }
                                        // Walks the prefix chain pushing suffix bytes; they come
                                        // out last-to-first, and popping reverses them into pixel
                                        // order.
                                        while (code > clear) {
                                            pixelStack[top++] = suffixTable[code];
                                            code = prefixTable[code];
                                        }
                                        first = suffixTable[code] & 0xFF;
                                        // Once all 4096 entries are used, decoding of this image
                                        // stops here.
                                        if (available >= MAX_STACK_SIZE) {
                                            break;
                                        }
                                        pixelStack[top++] = (byte) first;
                                        // The new entry is the previous string extended by the
                                        // first byte of the current one.
                                        prefixTable[available] = (short) oldCode;
                                        suffixTable[available] = (byte) first;
                                        available++;
                                        // When the next free entry reaches mask + 1, codes widen
                                        // by one bit, e.g. available 8 with mask 7 gives 4-bit
                                        // codes and mask 15; the width never passes 12 bits.
                                        if (((available & codeMask) == 0) && (available < MAX_STACK_SIZE)) {
                                            codeSize++;
                                            codeMask += available;
                                        }
                                        oldCode = nodeIndex;
                                    }
                                }
                            }
                            top--;
                            pixels[pixelIndex++] = pixelStack[top];
                            indexPixel++;
                        }
                        // Pixels left undecoded by short or broken data are set to index 0.
                        for (int i = pixelIndex; i < pixelCount; i++) {
                            pixels[i] = 0;
                        }
                        // Consumes any sub-blocks left after the end code, up to the zero
                        // terminator.
                        skipDataBlocks();
                        if (!hasError()) {
                            frameCount++;
                            currentImage = Image.createImage(width, height);
                            // Starts fully transparent (all zeros); below it is overwritten by an
                            // earlier frame's pixels when the previous disposal method calls for
                            // it.
                            int[] dest = new int[width * height];
                            if (pendingDisposal > 0) {
                                // Method 3 restores the canvas to the frame before the previous
                                // one: while decoding the third frame, frameCount is 3, n is 1 and
                                // getFrame(0) is used; for the second frame n is 0 and the canvas
                                // stays blank.
                                if (pendingDisposal == 0x3) {
                                    int n = frameCount - 2;
                                    if (n > 0) {
                                        previousImage = getFrame(n - 1);
                                    }
                                    else {
                                        previousImage = null;
                                    }
                                }
                                if (previousImage != null) {
                                    previousImage.getRGB(dest, 0, width, 0, 0, width, height);

                                    // Method 2 clears the previous frame's rectangle, clipped to
                                    // the canvas, to the previous background color, or to
                                    // transparent when this frame uses transparency.
                                    if (pendingDisposal == 0x2) {
                                        int fillColor = 0;
                                        if (!hasTransparency) {
                                            fillColor = previousBackground;
                                        }
                                        for (int j = 0; j < prevFrameHeight; j++) {
                                            int row = prevFrameY + j;
                                            if ((row < 0) || (row >= height)) {
                                                continue;
                                            }
                                            int rowStart = row * width;
                                            int start = rowStart + Math.max(prevFrameX, 0);
                                            int end = rowStart + Math.min(prevFrameX + prevFrameWidth, width);
                                            for (int k = start; k < end; k++) {
                                                dest[k] = fillColor;
                                            }
                                        }
                                    }
                                }
                            }

                            int pass = 1;
                            int inc = 8;
                            int iline = 0;
                            for (int i = 0; i < frameHeight; i++) {
                                int line = i;
                                if (interlaced) {
                                    if (iline >= frameHeight) {
                                        pass++;
                                        switch (pass) {
                                            case 0x2:
                                                iline = 4;
                                                break;
                                            case 0x3:
                                                iline = 0x2;
                                                inc = 0x4;
                                                break;
                                            case 0x4:
                                                iline = 0x1;
                                                inc = 0x2;
                                                break;
                                        }
                                    }
                                    line = iline;
                                    iline += inc;
                                }
                                line += frameY;
                                // Rows outside the canvas are skipped, and each row is cut at the
                                // canvas's right edge.
                                if ((line >= 0) && (line < height)) {
                                    int k = line * width;
                                    int dx = k + frameX;
                                    int dlim = dx + frameWidth;
                                    if ((k + width) < dlim) {
                                        dlim = k + width;
                                    }
                                    int sx = i * frameWidth;
                                    while (dx < dlim) {
                                        int index = (pixels[sx++] & 0xFF);
                                        int c = activeColorTable[index];
                                        // Color 0 marks the transparent index and unset table
                                        // entries, so those pixels leave the underlying canvas
                                        // pixel in place.
                                        if (c != 0) {
                                            dest[dx] = c;
                                        }
                                        dx++;
                                    }
                                }
                            }

                            currentImage = Image.createRGBImage(dest, width, height, true);
                            frames.addElement(new ImageHolder(currentImage, frameDelay));
                            // Puts back the color hidden for transparency so a shared global table
                            // is unchanged for later frames.
                            if (hasTransparency) {
                                activeColorTable[transparentIndex] = tempColor;
                            }
                            // Remembers this frame's disposal, rectangle and background for the
                            // next frame, then clears the control-extension fields so they apply
                            // to one image only.
                            pendingDisposal = disposalMethod;
                            prevFrameX = frameX;
                            prevFrameY = frameY;
                            prevFrameWidth = frameWidth;
                            prevFrameHeight = frameHeight;
                            previousImage = currentImage;
                            previousBackground = backgroundColor;
                            disposalMethod = DISPOSAL_UNSPECIFIED;
                            hasTransparency = false;
                            frameDelay = 0;
                            localColorTable = null;
                        }
                    }
                    break;
                case 0x21:
                    // The second byte is the extension label.
                    blockID = readByte();
                    switch (blockID) {
                        // Graphic control: after the size byte, bits 2-4 of the flags give
                        // disposal and bit 0 the transparency flag; the delay comes in hundredths
                        // of a second and is stored in milliseconds, e.g. 5 becomes 50.
                        case 0xf9:
                            readByte();
                            int extensionFlags = readByte();
                            disposalMethod = (extensionFlags & 0x1c) >> 2;
                            // An unspecified disposal is treated as 1, so the next frame is drawn
                            // over this one instead of on a blank canvas.
                            if (disposalMethod == DISPOSAL_UNSPECIFIED) {
                                disposalMethod = GifDecoder.DISPOSAL_NO_ACTION;
                            }
                            hasTransparency = ((extensionFlags & 1) != 0);
                            frameDelay = readShort() * 10;
                            transparentIndex = readByte();
                            readByte();
                            break;
                        case 0xff:
                            // The first sub-block holds the 11-byte application identifier; both
                            // branches then skip the remaining sub-blocks up to the terminator.
                            readBlock();
                            String validAppName = "";
                            for (int i = 0; i < 11; i++) {
                                validAppName = validAppName + (char) blockBuffer[i];
                            }
                            if (validAppName.equals("NETSCAPE2.0")) {
                                skipNetscapeBlocks();
                            } else {
                                skipDataBlocks();
                            }
                            break;
                        default:
                            skipDataBlocks();
                            break;
                    }
                    break;
                case 0x3B:
                    done = true;
                    break;
                // A zero byte between blocks is skipped.
                case 0x0:
                    break;
                default:
                    status = STATUS_FORMAT_ERROR;
                    break;
            }
        }
    }

    /**
     * The six-byte signature only has to start with "GIF"; the version is not checked. The screen
     * descriptor then gives canvas size, global table flag and size, and background index, and the
     * aspect byte is read and ignored.
     */
    private void readHeader() {
        String id = "";
        int i = 0;
        for (i = 0; i < 6; i++) {
            id = id + (char) readByte();
        }
        if (!id.startsWith("GIF")) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        width = readShort();
        height = readShort();
        int packedFields = readByte();
        hasGlobalColorTable = (packedFields & 0x80) != 0;
        globalColorTableSize = 2 << (packedFields & 7);
        backgroundIndex = readByte();
        readByte();
        if (hasGlobalColorTable && !hasError()) {
            globalColorTable = readColorTable(globalColorTableSize);
            if ((backgroundIndex >= 0) && (backgroundIndex < globalColorTable.length)) {
                backgroundColor = globalColorTable[backgroundIndex];
            }
        }
    }

    /**
     * Stops on a zero-length sub-block, tested through blockSize.
     */
    private void skipNetscapeBlocks() {
        do {
            readBlock();
        } while ((blockSize > 0) && !hasError());
    }

    /**
     * Reads a 16-bit little-endian value, e.g. bytes 0x40, 0x01 give 320.
     */
    private int readShort() {
        return readByte() | (readByte() << 8);
    }

    /**
     * Skips sub-blocks until one reads zero bytes, which covers both the terminator and end of
     * stream.
     */
    private void skipDataBlocks() {
        int bytes = 0;
        do {
            bytes = readBlock();
        } while ((bytes > 0) && !hasError());
    }

    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;
    /**
     * Dictionary capacity of 4096 codes, the most that 12-bit codes can address.
     */
    public static final int MAX_STACK_SIZE = 4096;
    public static final int DISPOSAL_UNSPECIFIED = 0;
    public static final int DISPOSAL_NO_ACTION = 1;
}
