/*
 * Reads a whole firmware file into memory, optionally appends a one-byte XOR check, and slices the
 * result into blocks of chunks for sending. Call init or initCrc first, then setFileBlockSize,
 * because slicing reads whatever bytes holds at that moment. getBlock and getNumberOfBlocks need
 * setFileBlockSize to have run, since blocks is null until then.
 */
package com.jalnolor.bluetoothsdk.model;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A firmware image split into blocks of chunks, as the SPOTA and box updates send it.
 */
public class OtaFile {
    private final String fileName;
    private final byte[] fileBytes;
    private byte[] bytes;
    private byte crc;
    private int fileBlockSize;
    private int fileChunkSize;
    private byte[][][] blocks;

    private OtaFile(String fileName, byte[] fileBytes) {
        this.fileName = fileName;
        this.fileBytes = fileBytes;
        // Starts as the plain image, so slicing works even if neither init nor initCrc is called.
        this.bytes = fileBytes;
    }

    public static OtaFile getByFilePath(String filePath) throws IOException {
        File file = new File(filePath);
        return new OtaFile(file.getName(), Files.readAllBytes(file.toPath()));
    }

    /**
     * Sends the image as it is.
     */
    public void init() {
        bytes = fileBytes;
    }

    /**
     * Sends the image with its CRC, the XOR of all its bytes, as one more byte at the end.
     */
    public void initCrc() {
        // Reset first, so calling initCrc again does not fold in the previous value. Example:
        // bytes 0x01 and 0x03 give a check of 0x02 and a 3-byte image.
        crc = 0;
        for (byte b : fileBytes) {
            crc ^= b;
        }
        bytes = new byte[fileBytes.length + 1];
        System.arraycopy(fileBytes, 0, bytes, 0, fileBytes.length);
        bytes[fileBytes.length] = crc;
    }

    public void setFileBlockSize(int fileBlockSize, int fileChunkSize) {
        this.fileBlockSize = fileBlockSize;
        this.fileChunkSize = fileChunkSize;
        // Rounds up: 1000 bytes in blocks of 240 give 5 blocks, four full and one of 40. A block
        // size of 0 throws ArithmeticException.
        int blockCount = (bytes.length + fileBlockSize - 1) / fileBlockSize;
        blocks = new byte[blockCount][][];
        for (int i = 0; i < blockCount; i++) {
            int blockStart = i * fileBlockSize;
            // Only the last block can be shorter. In the example above it is 1000 - 960 = 40
            // bytes.
            int blockLength = Math.min(fileBlockSize, bytes.length - blockStart);
            // Same rounding per block: 240 bytes in chunks of 20 give 12 chunks, and the 40-byte
            // block gives 2.
            int chunkCount = (blockLength + fileChunkSize - 1) / fileChunkSize;
            blocks[i] = new byte[chunkCount][];
            for (int j = 0; j < chunkCount; j++) {
                int chunkStart = blockStart + j * fileChunkSize;
                // Clamped to the end of the block, so a chunk never reaches into the next block.
                int chunkLength = Math.min(fileChunkSize, blockStart + blockLength - chunkStart);
                blocks[i][j] = new byte[chunkLength];
                System.arraycopy(bytes, chunkStart, blocks[i][j], 0, chunkLength);
            }
        }
    }

    public byte[][] getBlock(int index) {
        return blocks[index];
    }

    /**
     * Stays 0 unless initCrc has run.
     */
    public byte getCrc() {
        return crc;
    }

    public int getFileBlockSize() {
        return fileBlockSize;
    }

    public int getFileChunkSize() {
        return fileChunkSize;
    }

    public String getFileName() {
        return fileName;
    }

    public int getNumberOfBlocks() {
        return blocks.length;
    }

    /**
     * Includes the check byte when initCrc was the last to run.
     */
    public int getNumberOfBytes() {
        return bytes.length;
    }
}
