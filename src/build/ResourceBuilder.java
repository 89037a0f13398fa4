/*
 * Builds the game's binary resource files from the text sources in a data folder. main runs
 * readResources before write, because write reads the resources map, the group, mesh and own-file
 * lists and the count that reading fills. Each payload is a big-endian block that starts with its
 * type code and is made by table, ragged, bytes, image or menu. Images are filled with one colour,
 * sounds are silence and meshes are the blank mesh bytes. The language texts are packed separately
 * from res.txt. Duplicate or undeclared ids, unknown kinds and badly sized tables end the build
 * with an IOException.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Turns the readable resource sources into the files the game reads (see ResourceLoader):
 * text/<code>.txt into /res/text.lng, res.txt and the menu file into /res/g0.bin, /res/res.bin and
 * /res/r<id>.bin. Images and sounds are made here as blank placeholders; a bitmap font is drawn
 * from a system font.
 *
 * Usage: java ResourceBuilder.java <data folder> <output folder>
 */
public final class ResourceBuilder {
    /**
     * Type codes are written as the first byte of each payload or table entry; write ORs 0x80 into
     * the code of a resource stored in its own file.
     */
    private static final int IMAGE = 1, BYTES = 2, SHORTS = 3, INTS = 4, MENU = 7, UBYTES = 9, MESH = 10, GROUP = 14, USHORTS = 15;
    // A blank mesh: an M3G file that holds only the file identifier.
    private static final byte[] BLANK_MESH = {(byte) 0xAB, 'J', 'S', 'R', '1', '8', '4', (byte) 0xBB, '\r', '\n', 0x1A, '\n'};

    // Payload of each resource, its type byte first.
    private final Map<Integer, byte[]> resources = new TreeMap<>();
    /**
     * Ids of images marked own; write puts each payload in r<id>.bin and leaves only its type byte
     * in res.bin.
     */
    private final List<Integer> ownFiles = new ArrayList<>();
    /**
     * Ids of meshes, each written to its own r<id>.bin file.
     */
    private final List<Integer> meshes = new ArrayList<>();
    /**
     * Ids loaded at startup, in the order the group lines give them; a repeated id is kept twice.
     */
    private final List<Integer> group = new ArrayList<>();
    /**
     * Number of id slots in res.bin, set by a count line and zero without one; every declared id
     * must be below it.
     */
    private int count;
    /**
     * Folder against which the menu file names in res.txt are resolved.
     */
    private final File data;

    private ResourceBuilder(File data) {
        this.data = data;
    }

    /**
     * The arguments are the data folder and the output folder; the output folder is created before
     * anything is read.
     */
    public static void main(String[] args) throws IOException {
        File data = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        ResourceBuilder builder = new ResourceBuilder(data);
        builder.readResources(new File(data, "res.txt"));
        builder.write(out);
        writeTexts(new File(data, "text"), new File(out, "text.lng"));
    }

    // ================================================================
    // res.txt: one resource a line, "<id> <kind> <arguments>"; the rows of a table follow it.
    // ================================================================

    private void readResources(File file) throws IOException {
        // The table and ragged kinds advance i themselves, consuming the row lines that follow
        // them.
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String[] words = words(lines.get(i));
            if (words.length == 0) {
                continue;
            }
            // A count line may appear anywhere, and the last one wins.
            if (words[0].equals("count")) {
                count = Integer.parseInt(words[1]);
                continue;
            }
            // Group lines accumulate, so several lines extend one group.
            if (words[0].equals("group")) {
                for (int w = 1; w < words.length; w++) {
                    group.add(Integer.parseInt(words[w]));
                }
                continue;
            }
            int id = Integer.parseInt(words[0]);
            String kind = words[1];
            if (kind.equals("table")) {
                List<String[]> rows = new ArrayList<>();
                // A row is any following line whose words all start with a non-letter; a blank
                // line or the next resource line, whose kind word is a letter, ends the table.
                while (i + 1 < lines.size() && isRow(words(lines.get(i + 1)))) {
                    rows.add(words(lines.get(++i)));
                }
                // words[2] is the element type and words[3] the width; for example "12 table short
                // 3" followed by six numbers makes a table of two rows.
                put(id, table(words[2], Integer.parseInt(words[3]), rows));
            } else if (kind.equals("ragged")) {
                List<String[]> rows = new ArrayList<>();
                while (i + 1 < lines.size() && isRow(words(lines.get(i + 1)))) {
                    rows.add(words(lines.get(++i)));
                }
                put(id, ragged(words, rows));
            } else if (kind.equals("image")) {
                // The arguments are width, height and a hex RGB colour; Color(int) ignores any
                // alpha bits, so the fill is opaque.
                BufferedImage image = new BufferedImage(Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                        BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(Integer.parseInt(words[4], 16)));
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                g.dispose();
                put(id, image(image));
                // An optional sixth word, own, sends the payload to its own file at write time.
                if (words.length > 5 && words[5].equals("own")) {
                    ownFiles.add(id);
                }
            } else if (kind.equals("sound")) {
                // words[2] is milliseconds; the WAV bytes are wrapped as a one-row unsigned byte
                // table.
                put(id, bytes(UBYTES, silence(Integer.parseInt(words[2]))));
            } else if (kind.equals("font")) {
                // The arguments are the widths id, the font name, bold (any other word means
                // plain), the point size and a hex RGB colour; font declares both ids.
                font(id, Integer.parseInt(words[2]), words[3], words[4].equals("bold") ? Font.BOLD : Font.PLAIN,
                        Integer.parseInt(words[5]), Integer.parseInt(words[6], 16));
            } else if (kind.equals("mesh")) {
                // The mesh also goes into resources, so its id counts as declared, can join the
                // group and is checked against count.
                put(id, BLANK_MESH);
                meshes.add(id);
            } else if (kind.equals("menu")) {
                // words[2] is a file name inside the data folder.
                put(id, menu(new File(data, words[2])));
            } else {
                throw new IOException("unknown kind " + kind + " of resource " + id);
            }
        }
    }

    /**
     * A second declaration of an id stops the build.
     */
    private void put(int id, byte[] payload) throws IOException {
        if (resources.put(id, payload) != null) {
            throw new IOException("resource " + id + " is declared twice");
        }
    }

    /**
     * Everything from # onwards is dropped, so an empty or comment-only line gives no words, and
     * callers skip it.
     */
    private static String[] words(String line) {
        int comment = line.indexOf('#');
        if (comment >= 0) {
            line = line.substring(0, comment);
        }
        line = line.trim();
        return line.length() == 0 ? new String[0] : line.split("\\s+");
    }

    /**
     * Quoted codes start with ', and hex and negative numbers with 0 or -, so all of them pass as
     * row words.
     */
    private static boolean isRow(String[] words) {
        for (String word : words) {
            if (Character.isLetter(word.charAt(0))) {
                return false;
            }
        }
        return words.length > 0;
    }

    // A number, or a code of up to four characters in quotes that is packed as ResourceLoader.packString does.
    private static int value(String word) {
        // Each character between the quotes becomes one byte, the first highest; for example 'AB'
        // gives 0x41 << 8 | 0x42 = 0x4142. Beyond four characters, the first ones are shifted out
        // of the int.
        if (word.startsWith("'")) {
            int packed = 0;
            for (int i = 1; i < word.length() - 1; i++) {
                packed = packed << 8 | word.charAt(i);
            }
            return packed;
        }
        // Hex is parsed as a long and cut to int, so 0xFFFFFFFF is accepted and gives -1.
        if (word.startsWith("0x")) {
            return (int) Long.parseLong(word.substring(2), 16);
        }
        return Integer.parseInt(word);
    }

    private static byte[] table(String type, int width, List<String[]> rows) throws IOException {
        // Any other type word gives -1, which is rejected just below.
        int code = type.equals("byte") ? BYTES : type.equals("ubyte") ? UBYTES : type.equals("short") ? SHORTS
                : type.equals("ushort") ? USHORTS : type.equals("int") ? INTS : -1;
        if (code < 0) {
            throw new IOException("unknown table type " + type);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(code);
        // The rows may be spread over lines as they read best; only the width counts.
        List<Integer> values = new ArrayList<>();
        for (String[] row : rows) {
            for (String word : row) {
                values.add(value(word));
            }
        }
        // Values are flattened across the row lines, so only their total must be a multiple of
        // width; a width of 0 throws ArithmeticException here.
        if (values.size() % width != 0) {
            throw new IOException(values.size() + " values do not fill rows of " + width);
        }
        // After the type byte come the width and then the row count, both as shorts.
        out.writeShort(width);
        out.writeShort(values.size() / width);
        for (int v : values) {
            // writeByte keeps the low 8 bits and writeShort the low 16, so signed and unsigned
            // tables of one size differ only in their type code.
            if (code == BYTES || code == UBYTES) {
                out.writeByte(v);
            } else if (code == INTS) {
                out.writeInt(v);
            } else {
                out.writeShort(v);
            }
        }
        return bytes.toByteArray();
    }

    // A table of type 16: "ragged <type> <length of kind 0> <length of kind 1> ...", then a row a
    // line, its kind first.
    private static byte[] ragged(String[] words, List<String[]> rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 16 is the type code of a ragged table.
        out.writeByte(16);
        // Any element word other than short gives int elements.
        int code = words[2].equals("short") ? SHORTS : INTS;
        out.writeByte(code);
        // The number of kinds and each kind's value count are one byte each; "ragged short 2 3"
        // writes 2, then 2 and 3.
        out.writeByte(words.length - 3);
        for (int w = 3; w < words.length; w++) {
            out.writeByte(Integer.parseInt(words[w]));
        }
        // First come the row count and every row's kind byte; a second pass then writes the values
        // in the same row order.
        out.writeInt(rows.size());
        for (String[] row : rows) {
            int kind = Integer.parseInt(row[0]);
            // A row must hold exactly the count declared for its kind, not counting the kind word
            // itself.
            if (row.length - 1 != Integer.parseInt(words[3 + kind])) {
                throw new IOException("a row of kind " + kind + " has " + (row.length - 1) + " values");
            }
            out.writeByte(kind);
        }
        for (String[] row : rows) {
            for (int v = 1; v < row.length; v++) {
                if (code == INTS) {
                    out.writeInt(value(row[v]));
                } else {
                    out.writeShort(value(row[v]));
                }
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Wraps raw bytes as a table with one row: width is the content length and the row count is 1.
     */
    private static byte[] bytes(int code, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(code);
        out.writeShort(content.length);
        out.writeShort(1);
        out.write(content);
        return bytes.toByteArray();
    }

    /**
     * Image payload: the type byte, the PNG length as an int, then the PNG bytes that ImageIO
     * encodes.
     */
    private static byte[] image(BufferedImage image) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(IMAGE);
        out.writeInt(png.size());
        out.write(png.toByteArray());
        return bytes.toByteArray();
    }

    // A WAV file of the given milliseconds of silence, 8 kHz, 8 bits, mono.
    private static byte[] silence(int millis) throws IOException {
        // 8000 samples a second is 8 a millisecond; 250 ms gives 2000 samples.
        int samples = millis * 8;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // WAV fields are little-endian, but DataOutputStream writes big-endian, hence
        // reverseBytes. The RIFF size counts 36 header bytes after this field plus the samples.
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // Format 1 is PCM; the next field is one channel.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        // Sample rate and byte rate are both 8000 because each sample is one byte in one channel;
        // block alignment 1 and 8 bits follow.
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            // 8-bit samples are unsigned: 128 is silence.
            out.writeByte(128);
        }
        return bytes.toByteArray();
    }

    // A bitmap font for TextRenderer: the strip of glyphs 32..255 as image id, their widths as widthsId.
    private void font(int id, int widthsId, String name, int style, int size, int rgb) throws IOException {
        Font font = new Font(name, style, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        // There is one width for each of the 224 codes from 32 to 255, at index c - 32.
        byte[] widths = new byte[224];
        int total = 0;
        for (int c = 32; c < 256; c++) {
            int width = 0;
            if (c == 147) {
                // The game's non-breaking space.
                width = metrics.charWidth(' ');
            } else if (!Character.isISOControl(c) && font.canDisplay(c)) {
                width = metrics.charWidth(c);
            }
            widths[c - 32] = (byte) width;
            total += width;
        }
        // The strip is as wide as all the widths together and one font line high; the glyphs sit
        // side by side in code order.
        BufferedImage strip = new BufferedImage(total, metrics.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        g.setFont(font);
        g.setColor(new Color(rgb));
        int x = 0;
        for (int c = 32; c < 256; c++) {
            // Code 147 takes its width in the strip, but nothing is drawn there.
            if (widths[c - 32] != 0 && c != 147) {
                // Drawing at y = ascent puts each glyph's baseline one ascent below the top edge.
                g.drawString(String.valueOf((char) c), x, metrics.getAscent());
            }
            // x advances by the stored width read back unsigned, so each glyph starts at the sum
            // of the widths before it.
            x += widths[c - 32] & 0xFF;
        }
        g.dispose();
        // The strip goes to id, and the widths, as a one-row ubyte table, to widthsId.
        put(id, image(strip));
        put(widthsId, bytes(UBYTES, widths));
    }

    // ================================================================
    // The menu resource (type 7): soft keys, then nodes with their children.
    //   softkey <text> <image> <action>
    //   node <id> <title> <type> <left soft key> <right soft key>
    //   item <text> <action> <param> <condition>
    // Nodes without a line are empty.
    // ================================================================

    private static byte[] menu(File file) throws IOException {
        // Lines are gathered before writing because nodes are written in id order, not file order.
        List<int[]> softKeys = new ArrayList<>();
        TreeMap<Integer, int[]> nodes = new TreeMap<>();
        TreeMap<Integer, List<int[]>> items = new TreeMap<>();
        // The node that the following item lines join; it is -1 before the first node line.
        int node = -1;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] words = words(line);
            if (words.length == 0) {
                continue;
            }
            // Every word after the keyword goes through value, so entries may be decimal, hex or
            // quoted codes.
            int[] values = new int[words.length - 1];
            for (int i = 1; i < words.length; i++) {
                values[i - 1] = value(words[i]);
            }
            if (words[0].equals("softkey")) {
                softKeys.add(values);
            } else if (words[0].equals("node")) {
                // A repeated node id replaces the earlier node and starts it with an empty item
                // list.
                node = values[0];
                nodes.put(node, values);
                items.put(node, new ArrayList<>());
            } else if (words[0].equals("item")) {
                items.get(node).add(values);
            } else {
                throw new IOException("unknown menu line " + line);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(MENU);
        // A count byte comes first, then each key as a text short, an image byte and an action
        // byte.
        out.writeByte(softKeys.size());
        for (int[] key : softKeys) {
            out.writeShort(key[0]);
            out.writeByte(key[1]);
            out.writeByte(key[2]);
        }
        // Two segments the game skips.
        out.writeByte(0);
        out.writeByte(0);
        // Nodes run from 0 to the highest id, so gaps become empty nodes; a menu with no node line
        // throws NoSuchElementException here.
        int nodeCount = nodes.lastKey() + 1;
        out.writeByte(nodeCount);
        for (int n = 0; n < nodeCount; n++) {
            // Nodes without a line get title -1, type 0 and both soft keys -1; the id is not
            // written because the position gives it.
            int[] values = nodes.containsKey(n) ? nodes.get(n) : new int[]{n, -1, 0, -1, -1};
            out.writeShort(values[1]);
            out.writeByte(values[2]);
            out.writeByte(values[3]);
            out.writeByte(values[4]);
        }
        // Children follow all the node headers, in node order: a count byte, then text short,
        // action, param, enabled and condition bytes for each.
        for (int n = 0; n < nodeCount; n++) {
            List<int[]> children = items.containsKey(n) ? items.get(n) : new ArrayList<>();
            out.writeByte(children.size());
            for (int[] child : children) {
                out.writeShort(child[0]);
                out.writeByte(child[1]);
                out.writeByte(child[2]);
                // Enabled; the game works it out again from the condition.
                out.writeByte(1);
                out.writeByte(child[3]);
            }
        }
        return bytes.toByteArray();
    }

    // ================================================================
    // Output: g0.bin holds the group loaded at startup, res.bin declares every resource.
    // ================================================================

    private void write(File out) throws IOException {
        // g0.bin holds the member count, the member ids, then their full payloads in the same
        // order.
        ByteArrayOutputStream groupBytes = new ByteArrayOutputStream();
        DataOutputStream groupOut = new DataOutputStream(groupBytes);
        groupOut.writeShort(group.size());
        for (int id : group) {
            groupOut.writeShort(id);
        }
        for (int id : group) {
            // payload throws for a group id that res.txt never declared.
            groupOut.write(payload(id));
        }
        Files.write(new File(out, "g0.bin").toPath(), groupBytes.toByteArray());

        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream tableOut = new DataOutputStream(table);
        // Every slot from 0 to count - 1 gets its id and one entry, so the entries are in id
        // order.
        tableOut.writeShort(count);
        for (int id = 0; id < count; id++) {
            tableOut.writeShort(id);
            // Slot 0 always describes the group; a payload declared for id 0 is not written into
            // the table.
            if (id == 0) {
                // Resource 0 is the group itself.
                tableOut.writeByte(GROUP);
                tableOut.writeShort(group.size());
                for (int member : group) {
                    tableOut.writeShort(member);
                }
            } else if (group.contains(id)) {
                // A member of group 0, already loaded.
                tableOut.writeByte(0x40);
            } else if (ownFiles.contains(id)) {
                byte[] payload = payload(id);
                // Only the type byte with 0x80 set goes into the table; the whole payload, type
                // byte included, goes to r<id>.bin.
                tableOut.writeByte(0x80 | payload[0]);
                try (FileOutputStream file = new FileOutputStream(new File(out, "r" + id + ".bin"))) {
                    file.write(payload);
                }
            } else if (meshes.contains(id)) {
                // Read by M3G's Loader from its own file.
                tableOut.writeByte(0x80 | MESH);
                // The mesh file holds the bare mesh bytes with no type byte.
                Files.write(new File(out, "r" + id + ".bin").toPath(), BLANK_MESH);
            } else if (resources.containsKey(id)) {
                // Any other declared resource is written inline, type byte first.
                tableOut.write(resources.get(id));
            } else {
                // An unused slot.
                tableOut.writeByte(0);
            }
        }
        // This check runs after g0.bin and the r<id>.bin files are written, but before res.bin.
        for (int id : resources.keySet()) {
            if (id >= count) {
                throw new IOException("resource " + id + " is past the count " + count);
            }
        }
        Files.write(new File(out, "res.bin").toPath(), table.toByteArray());
    }

    /**
     * Turns a missing id into an error that names it.
     */
    private byte[] payload(int id) throws IOException {
        byte[] payload = resources.get(id);
        if (payload == null) {
            throw new IOException("resource " + id + " is named but not declared");
        }
        return payload;
    }

    // ================================================================
    // text.lng: the languages of languages.txt, in that order, each from text/<code>.txt with
    // lines "<index> <text>"; \n in a text is a line break. Indexes without a line are empty.
    // ================================================================

    private static void writeTexts(File folder, File out) throws IOException {
        List<String> codes = new ArrayList<>();
        // Only the first word of each line is used, and this order is the order of the languages
        // in the output.
        for (String line : Files.readAllLines(new File(folder, "languages.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] words = words(line);
            if (words.length > 0) {
                codes.add(words[0]);
            }
        }
        List<TreeMap<Integer, String>> languages = new ArrayList<>();
        int textCount = 0;
        for (String code : codes) {
            TreeMap<Integer, String> texts = new TreeMap<>();
            for (String line : Files.readAllLines(new File(folder, code + ".txt").toPath(), StandardCharsets.UTF_8)) {
                // Only lines beginning with # are skipped; words() is not used here, so a # inside
                // a text stays part of it.
                if (line.trim().length() == 0 || line.startsWith("#")) {
                    continue;
                }
                // The index and the text are split at the first space; an index alone gives an
                // empty text, and a repeated index replaces the earlier line.
                int space = line.indexOf(' ');
                int index = Integer.parseInt(space < 0 ? line : line.substring(0, space));
                texts.put(index, space < 0 ? "" : line.substring(space + 1).replace("\\n", "\n"));
            }
            languages.add(texts);
            // Every language is padded to the highest index found in any language, so all blocks
            // hold the same number of strings; a file with no entries throws
            // NoSuchElementException.
            textCount = Math.max(textCount, texts.lastKey() + 1);
        }
        List<byte[]> blocks = new ArrayList<>();
        for (TreeMap<Integer, String> texts : languages) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            DataOutputStream blockOut = new DataOutputStream(block);
            for (int i = 0; i < textCount; i++) {
                // writeUTF writes a two-byte length and then modified UTF-8; over 65535 encoded
                // bytes it throws UTFDataFormatException.
                blockOut.writeUTF(texts.containsKey(i) ? texts.get(i) : "");
            }
            blocks.add(block.toByteArray());
        }
        try (DataOutputStream file = new DataOutputStream(new FileOutputStream(out))) {
            // The header is a zero short and a zero byte, then the language count as a byte and
            // the text count as a short.
            file.writeShort(0);
            file.writeByte(0);
            file.writeByte(codes.size());
            file.writeShort(textCount);
            int offset = 0;
            for (int i = 0; i < codes.size(); i++) {
                // Each code is upper-cased and packed like a quoted code, then cut to a short, so
                // only its last two characters remain: en gives 'E' << 8 | 'N' = 0x454E.
                file.writeShort(value("'" + codes.get(i).toUpperCase() + "'"));
                // Where the language's texts start, counted from the end of this header.
                file.writeShort(offset);
                // Each offset is the sum of the earlier blocks' lengths; blocks of 300 and 280
                // bytes give offsets 0 and 300.
                offset += blocks.get(i).length;
            }
            for (byte[] block : blocks) {
                file.write(block);
            }
        }
    }
}
