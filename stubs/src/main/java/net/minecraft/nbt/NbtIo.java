// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Reads and writes tags in the binary NBT layout: a type byte, a name, then the payload. */
public class NbtIo {
    private NbtIo() {
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(Tag.TAG_COMPOUND);
        output.writeUTF("");
        tag.write(output);
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag");
        }
        input.readUTF();
        return (CompoundTag) readPayload(type, input, accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    private static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)));
        write(tag, out);
        out.flush();
        out.close();
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    private static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)));
        return read(in, accounter);
    }

    private static Tag readPayload(byte type, DataInput in, NbtAccounter acc) throws IOException {
        switch (type) {
            case Tag.TAG_END:
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                acc.accountBytes(9);
                return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT:
                acc.accountBytes(10);
                return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT:
                acc.accountBytes(12);
                return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG:
                acc.accountBytes(16);
                return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT:
                acc.accountBytes(12);
                return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE:
                acc.accountBytes(16);
                return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                int n = length(in, acc, 1);
                byte[] a = new byte[n];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_STRING: {
                acc.accountBytes(36);
                String s = in.readUTF();
                acc.accountBytes(2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_LIST:
                return readList(in, acc);
            case Tag.TAG_COMPOUND:
                return readCompound(in, acc);
            case Tag.TAG_INT_ARRAY: {
                int n = length(in, acc, 4);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) {
                    a[i] = in.readInt();
                }
                return new IntArrayTag(a);
            }
            // Id 12, the long array, falls through to this error here, unlike the game, whose
            // reader accepts long array tags.
            default:
                throw new IOException("Invalid tag id: " + type);
        }
    }

    private static int length(DataInput in, NbtAccounter acc, int elementBytes) throws IOException {
        acc.accountBytes(24);
        int n = in.readInt();
        if (n < 0) {
            throw new IOException("Negative array length " + n);
        }
        acc.accountBytes((long) elementBytes * n);
        return n;
    }

    private static ListTag readList(DataInput in, NbtAccounter acc) throws IOException {
        acc.accountBytes(37);
        byte elementType = in.readByte();
        int n = in.readInt();
        if (n < 0 || (elementType == Tag.TAG_END && n > 0)) {
            throw new IOException("Invalid list: type " + elementType + ", length " + n);
        }
        acc.pushDepth();
        List<Tag> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            acc.accountBytes(4);
            items.add(readPayload(elementType, in, acc));
        }
        acc.popDepth();
        return new ListTag(items, elementType);
    }

    private static CompoundTag readCompound(DataInput in, NbtAccounter acc) throws IOException {
        acc.accountBytes(48);
        acc.pushDepth();
        Map<String, Tag> map = new LinkedHashMap<>();
        byte type;
        while ((type = in.readByte()) != Tag.TAG_END) {
            String key = in.readUTF();
            acc.accountBytes(28 + 2L * key.length());
            Tag value = readPayload(type, in, acc);
            if (map.put(key, value) == null) {
                acc.accountBytes(36);
            }
        }
        acc.popDepth();
        return new CompoundTag(map);
    }
}
