// StubServer: a plain STAND-IN for the thin client's server, for trying the client by hand.
// It is NOT the product's server (that back end is not part of this code): it speaks just enough of
// the client's protocol to log it in, send it settings, fonts, images and a few screens, and log
// every packet the client sends. Run: java stubs/StubServer.java [port]   (default port 8080)
// Everything it sends is built from data here with the encodings that the client's parsing code reads.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

public class StubServer {

    static final long HOLD_MS = 20000;          // an idle poll is held this long at most
    static final int ROOT = 101, TEXT = 201, OVERLAY = 202, IMAGES = 203;
    static final int FIRST_FONT_CODE = 32, LAST_FONT_CODE = 126, LOW_CODE = 16, HIGH_CODE = 239;
    static final Pattern PATH = Pattern.compile("/v1/([^/]+)/(p/)?(\\d+)");

    // all state below is guarded by LOCK
    static final Object LOCK = new Object();
    static final ArrayDeque<Rec> queue = new ArrayDeque<>();
    static final TreeMap<Integer, Packet> early = new TreeMap<>(); // client packets that came before their turn
    static final Map<Integer, Upload> uploads = new HashMap<>();
    static long clientId = 0;          // 0 until a client logged in
    static int lastClient = 0;         // last client number received in order: the ack we send
    static int nextSeq = 1;            // our next record number, 1..62000
    static int width = 176, height = 176;   // the canvas of MicroEmulator's default device, until 51 says otherwise
    static boolean fullscreen = false;
    static int current = ROOT;         // the screen we last told the client to show
    static long lastKey = 1;           // record key for read/delete/upload (a search result replaces it)
    static int nextUploadId = 1, okCount = 0, updateCount = 0, addedItems = 0;

    // built once at start
    static final int[][] glyphWidths = new int[3][];
    static final int[] lineHeights = new int[3];
    static final byte[][] fontRecords = new byte[3][];
    static final Map<Integer, byte[]> imageRecords = new TreeMap<>();

    record Rec(int type, int seq, byte[] payload, String note) {}
    record Packet(int type, long client, int seq, int ack, byte[] payload, String req) {}

    static final class Upload {   // an upload this stand-in asked for (12): 2 chunks of 512 bytes per ack (62)
        final int packets = 2, packetSize = 512;
        final long key;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        int total = -1, chunks;

        Upload(long key) { this.key = key; }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        makeFont(1, new Font("SansSerif", Font.PLAIN, 11));
        makeFont(2, new Font("SansSerif", Font.BOLD, 13));
        makeImage(101, circle(48));
        makeImage(102, landscape(64, 40));
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", StubServer::exchange);
        server.setExecutor(Executors.newCachedThreadPool()); // held polls must not block other requests
        server.start();
        log("stand-in server (not the product's server) on port " + port + "; POST /v1/<version>/[p/]<n>");
        log("actions: 1 text screen, 2 overlay, 3 images, 11 read, 12 search, 13 delete, 14 clear, 15 size,"
                + " 16 benchmark, 20 upload, 21 update home, 40 home, 41 OK; screens 101 202 201 203");
    }

    // ---------------------------------------------------------------- HTTP

    static void exchange(HttpExchange ex) throws IOException {
        try (ex) {
            Matcher m = PATH.matcher(ex.getRequestURI().getPath());
            if (!"POST".equals(ex.getRequestMethod()) || !m.matches()) {
                log("bad request " + ex.getRequestMethod() + " " + ex.getRequestURI());
                ex.sendResponseHeaders(400, -1);
                return;
            }
            boolean polling = m.group(2) != null;   // "p/": the client polls with one reader, answer at once
            String req = "req " + m.group(3) + (polling ? "p" : "") + " v" + m.group(1);
            byte[] body = ex.getRequestBody().readAllBytes();
            byte[] reply;
            synchronized (LOCK) {
                boolean now = polling;
                for (Packet p : parse(body, req)) {
                    if (p.type != 1 && clientId == 0) {   // e.g. this stand-in restarted: make the client log in again
                        log(req + " packet " + name(p.type) + " from unknown client " + p.client + ": 404");
                        ex.sendResponseHeaders(404, -1);
                        return;
                    }
                    now |= receive(p) | (p.type != 32 && p.type != 39);   // only a bare poll is held
                }
                long end = System.currentTimeMillis() + HOLD_MS;
                while (queue.isEmpty() && !now) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    try {
                        LOCK.wait(left);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                reply = takeReply(req);
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, reply.length);   // sets Content-Length
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        } catch (IOException | RuntimeException e) {
            log("request failed: " + e);
        }
    }

    /** Splits a request body into the client's packets: short length, byte type, header, int seq, payload. */
    static List<Packet> parse(byte[] body, String req) {
        List<Packet> list = new ArrayList<>();
        ByteBuffer in = ByteBuffer.wrap(body);
        while (in.remaining() >= 2) {
            int length = in.getShort() & 0xFFFF, type = in.hasRemaining() ? in.get(in.position()) & 0xFF : 0;
            int headerEnd = type == 1 ? 1 + 4 + 8 + 8 + 8 + 2 + 8 : 1 + 8;
            if (length > in.remaining() || length < headerEnd + 4) {
                log(req + " broken packet: type " + type + ", length " + length + ", " + in.remaining() + " bytes left");
                break;
            }
            ByteBuffer p = in.slice(in.position(), length);
            in.position(in.position() + length);
            int seq = p.getInt(headerEnd);
            // a login has no payload: its header fields (version, client, flags, platform) are passed on instead
            byte[] payload = new byte[type == 1 ? headerEnd - 1 : length - headerEnd - 4];
            p.get(type == 1 ? 1 : headerEnd + 4, payload);
            long client = p.getLong(type == 1 ? 5 : 1);
            list.add(new Packet(type, client, seq & 0xFFFF, seq >>> 16, payload, req));
        }
        if (in.remaining() != 0) {
            log(req + " " + in.remaining() + " stray bytes at the end of the body");
        }
        return list;
    }

    /** Numbering: unnumbered packets go through at once, numbered ones in order, repeats are dropped. */
    static boolean receive(Packet p) {
        if (p.type == 1) {   // a login starts the numbering over on both sides
            lastClient = 0;
            early.clear();
        }
        if (p.seq == 0) {
            return handle(p);
        }
        if (!isNext(p.seq)) {
            int ahead = (p.seq - lastClient + 62000) % 62000;
            if (ahead == 0 || ahead > 2000) {
                log(p.req + " <- " + name(p.type) + " #" + p.seq + " repeat, ignored");
            } else {
                early.put(p.seq, p);
                log(p.req + " <- " + name(p.type) + " #" + p.seq + " early, kept until #" + next(lastClient));
            }
            return false;
        }
        boolean now = handle(p);
        lastClient = p.seq;
        for (Packet q; (q = early.remove(next(lastClient))) != null; ) {
            now |= handle(q);
            lastClient = q.seq;
        }
        return now;
    }

    // the client numbers its packets 1..62000 (BaseConnection.composeId)
    static boolean isNext(int seq) {
        return seq == next(lastClient);
    }

    static int next(int seq) {
        return seq >= 62000 ? 1 : seq + 1;
    }

    /** Queues a numbered record (1..62000, then 1 again: BaseConnection.receive expects 62000 before 1). */
    static void send(int type, byte[] payload, String note) {
        queue.add(new Rec(type, nextSeq, payload, note));
        nextSeq = nextSeq >= 62000 ? 1 : nextSeq + 1;
        LOCK.notifyAll();
    }

    /** Body: repeated (short length, byte type, int ack << 16 | seq, payload); at least one record. */
    static byte[] takeReply(String req) {
        Out out = new Out();
        StringBuilder notes = new StringBuilder();
        int count = 0;
        while (!queue.isEmpty() && (count == 0 || out.size() + queue.peek().payload.length < 60000)) {
            Rec r = queue.poll();
            out.s(5 + r.payload.length).b(r.type).i(lastClient << 16 | r.seq).bytes(r.payload);
            notes.append(' ').append(r.note).append('#').append(r.seq);
            count++;
        }
        if (count == 0) {   // type 28, unnumbered, flags 0: carries the ack
            out.s(6).b(28).i(lastClient << 16).b(0);
            notes.append(" flags(28)");
            count = 1;
        }
        log(req + " -> " + count + " record(s), " + out.size() + " bytes, ack " + lastClient + ":" + notes);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- client packets

    /** Logs one packet and reacts; returns true when the request should be answered at once. */
    static boolean handle(Packet p) {
        String head = p.req + " <- " + name(p.type) + " #" + p.seq + " ack " + p.ack + ": ";
        try {
            return react(p.type, ByteBuffer.wrap(p.payload), head);
        } catch (RuntimeException e) {
            log(head + "unreadable payload (" + e + ") [" + hex(ByteBuffer.wrap(p.payload), 24) + "]");
            return false;
        }
    }

    static boolean react(int type, ByteBuffer in, String head) {
        switch (type) {
            case 1: {
                int version = in.getInt();
                long id = in.getLong(), flags = in.getLong(), platform = in.getLong();
                log(head + "version " + version + ", client " + id + ", flags " + flags + ", platform " + platform);
                login(id);
                return true;
            }
            case 2: {
                int screen = in.getInt(), action = in.getShort();
                log(head + "screen " + screen + ", action " + action);
                action(action);
                return false;
            }
            case 3:
                log(head + "screen " + in.getInt() + ", message " + in.get() + " [" + hex(in, 24) + "]");
                return false;
            case 4:
                log(head + storeResult(in));
                return false;
            case 5:
                log(head + "kind " + in.get() + ", id " + in.getInt() + ", " + in.getInt() + " ms, " + (in.get() != 0));
                return false;
            case 7: {
                int id = in.getInt();
                log(head + "screen " + id);
                showScreen(id);
                return false;
            }
            case 51:
                resize(in, head);
                return false;
            case 59: {
                int id = in.getShort(), total = in.getInt();
                Upload u = uploads.get(id);
                log(head + "upload " + id + ", " + total + " bytes" + (u == null ? " (not requested)" : ""));
                if (u != null) {
                    u.total = total;
                }
                return false;
            }
            case 60:
                chunk(in, head);
                return false;
            case 10:
                log(head + "logout");
                return true;
            default:   // 32 poll, 39 wake-up and anything unknown
                log(head + (in.remaining() == 0 ? "-" : in.remaining() + " bytes [" + hex(in, 24) + "]"));
                return false;
        }
    }

    static void login(long id) {
        clientId = id != 0 ? id : 1000 + (System.currentTimeMillis() % 1000000);
        nextSeq = 1;
        queue.clear();
        uploads.clear();
        current = ROOT;
        okCount = updateCount = addedItems = 0;
        // display properties, fonts and images first, so that they are there when the welcome shows the root
        Out pal = new Out();
        int[][] colours = {{1, 0xFF101C2C}, {2, 0xFFDCE6F0}, {3, 0xFF2F7FD8}, {4, 0xFFF0A030}, {5, 0xFF4CC870},
                {6, 0xFFE85050}, {7, 0xB0000814}, {8, 0xFF22384F}, {9, 0xFFFFFFFF}, {10, 0xFF164080}, {11, 0xFFFFE060}};
        pal.b(colours.length);
        for (int[] c : colours) {
            pal.b(c[0]).i(c[1]);
        }
        send(16, pal.toByteArray(), "palette(16)");
        send(50, borderStyles(), "borders(50)");
        send(52, new Out().i(ROOT).i(65545).i(65544).i(65547).toByteArray(), "ids(52)");
        fullscreen = false;
        send(38, new Out().b(0).i(width * height + 1000).toByteArray(), "fullscreen(38)");
        send(4, fontRecords[1], "font1(4)");
        send(4, fontRecords[2], "font2(4)");
        for (Map.Entry<Integer, byte[]> e : imageRecords.entrySet()) {
            send(5, e.getValue(), "image" + e.getKey() + "(5)");
        }
        Out welcome = new Out().l(clientId);
        welcome.s(1).b(2).str("application/octet-stream");   // content type of the requests
        welcome.s(27).b(3).i(0xFF101C2C).s(28).b(3).i(0xFFDCE6F0);   // background and text colour at the next start
        send(2, welcome.toByteArray(), "welcome(2)");
    }

    static void action(int action) {
        switch (action) {
            case 1: showScreen(TEXT); break;
            case 2: showScreen(OVERLAY); break;
            case 3: showScreen(IMAGES); break;
            case 40: showScreen(ROOT); break;
            case 11: send(11, new Out().b(201).l(lastKey).i(1).toByteArray(), "read(11)"); break;
            case 12:   // the client runs a search when its store thread next wakes: a size command wakes it
                send(11, new Out().b(202).i(101).toByteArray(), "search(11)");
                send(11, new Out().b(207).toByteArray(), "size(11)");
                break;
            case 60:   // fullscreen on or off: the canvas changes size and the client sends 51
                fullscreen = !fullscreen;
                send(38, new Out().b(fullscreen ? 1 : 0).i(width * height + 1000).toByteArray(), "fullscreen(38)");
                break;
            case 13: send(11, new Out().b(203).l(lastKey).i(3).toByteArray(), "delete(11)"); break;
            case 14: send(11, new Out().b(204).toByteArray(), "clear(11)"); break;
            case 15: send(11, new Out().b(207).toByteArray(), "size(11)"); break;
            case 16: send(11, new Out().b(206).toByteArray(), "benchmark(11)"); break;
            case 20: {
                Upload u = new Upload(lastKey);
                int id = nextUploadId++;
                uploads.put(id, u);
                send(12, new Out().s(id).b(u.packets).s(u.packetSize).l(u.key).toByteArray(), "upload(12)");
                break;
            }
            case 21: {   // change an item's text (kind 0, message 22) and add an item to the list (kind 2)
                updateCount++;
                setText(10 + UPDATE_ITEM, updateLabel());   // item ids are 10 + index
                Out add = new Out().i(ROOT).b(2).b(2).s(1).bytes(listItem(HOME_ITEMS.length + addedItems,
                        "Added item " + (addedItems + 1), 99, (char) 0));
                addedItems++;
                send(6, add.toByteArray(), "update(6/2)");
                break;
            }
            case 41:
                okCount++;
                setText(1, "OK pressed " + okCount + "x");
                break;
            default:
                log("  action " + action + " has nothing here");
        }
    }

    /** 6 kind 0 with message 22 (byte 1 = text, short widget id, String text) for the home screen. */
    static void setText(int widgetId, String text) {
        Out msg = new Out().b(1).s(widgetId).str(text);
        send(6, new Out().i(ROOT).b(0).b(22).s(msg.size()).bytes(msg.toByteArray()).toByteArray(), "update(6/0)");
    }

    static String storeResult(ByteBuffer in) {
        int kind = in.get();
        switch (kind) {
            case 1: {
                long key = in.getLong();
                int ref = in.getInt(), mode = in.get(), length = in.getInt();
                return "record data: key " + key + ", ref " + ref + ", mode " + mode + ", " + length + " bytes ["
                        + hex(in, 16) + "]";
            }
            case 2: return "record missing: key " + in.getLong() + ", ref " + in.getInt() + ", mode " + in.get();
            case 3: return "record deleted: key " + in.getLong() + ", ref " + in.getInt() + ", mode " + in.get();
            case 4: {
                lastKey = in.getLong();
                return "record found: key " + lastKey + " (kept for read/delete/upload), image " + in.getInt()
                        + ", mode " + in.get();
            }
            case 5: return "not found: image " + in.getInt() + ", mode " + in.get();
            case 6: return "store size " + in.getInt();
            case 7: return "benchmark: read " + in.getInt() + " B, written " + in.getInt() + " B, read " + in.getInt()
                    + " ms, " + in.getShort() + " reads, " + in.getShort() + " writes, write " + in.getInt() + " ms";
            case 8: return "store cleared";
            case 9: return "store done (closed)";
            default: return "store result kind " + kind + " [" + hex(in, 24) + "]";
        }
    }

    static void resize(ByteBuffer in, String head) {
        width = in.getShort();
        height = in.getShort();
        int n = in.getShort();
        StringBuilder sb = new StringBuilder(head + width + "x" + height + ", " + n + " screen(s)");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int id = in.getInt();
            ids.add(id);
            sb.append(" ").append(id).append("[");
            for (int k = in.getShort(), j = 0; j < k; j++) {
                sb.append(j > 0 ? "," : "").append('"').append(string(in)).append('"');
            }
            sb.append("]");
        }
        log(sb.toString());
        if (ids.isEmpty()) {
            ids.add(current);
        }
        for (int id : ids) {
            send(3, screen(id, false), "screen" + id + "(3)");
        }
    }

    static void chunk(ByteBuffer in, String head) {
        int id = in.getShort();
        Upload u = uploads.get(id);
        if (u == null) {
            log(head + "chunk of unknown upload " + id + ", " + in.remaining() + " bytes");
            return;
        }
        u.chunks++;
        u.data.write(in.array(), in.position(), in.remaining());
        log(head + "upload " + id + " chunk " + u.chunks + ", " + in.remaining() + " bytes, " + u.data.size()
                + "/" + u.total);
        if (u.total >= 0 && u.data.size() >= u.total) {
            byte[] d = u.data.toByteArray();
            CRC32 crc = new CRC32();
            crc.update(d);
            log("  upload " + id + " complete: record " + u.key + ", " + d.length + " bytes in " + u.chunks + " chunks, crc32 "
                    + Long.toHexString(crc.getValue()) + ", starts [" + hex(ByteBuffer.wrap(d), 8) + "]");
            uploads.remove(id);
        } else if (u.chunks % u.packets == 0) {
            send(62, new Out().s(id).b(u.packets).s(u.packetSize).toByteArray(), "uploadAck(62)");
        }
    }

    static void showScreen(int id) {
        current = id;
        send(3, screen(id, true), "screen" + id + "(3)");
    }

    // ---------------------------------------------------------------- screens

    /** A widget's common part as Widget.load reads it. */
    static final class Box {
        int x, y, w, h, flags, border, selBorder, top, bottom, selTop, selBottom, image, id, action;

        Box(int x, int y, int w, int h) { this.x = x; this.y = y; this.w = w; this.h = h; }

        Box on(int f) { flags |= f; return this; }                               // 0x1 enabled, 0x800 scale to fit
        Box border(int normal, int selected) { border = normal; selBorder = selected; return this; }
        Box fill(int t, int b) { top = t; bottom = b; return this; }             // palette indices, top to bottom
        Box selFill(int t, int b) { selTop = t; selBottom = b; return this; }    // the same when selected
        Box bg(int t, int b) { return fill(t, b).selFill(t, b); }   // both: a loaded screen's root is selected
        Box image(int i) { image = i; return this; }
        Box id(int i) { id = i; return this; }
        Box action(int a) { action = a; return this; }

        void write(Out o) {
            int f = flags | (selBorder != 0 ? 0x80 : 0) | (border != 0 ? 0x2 : 0) | (bottom != 0 ? 0x4 : 0)
                    | (selBottom != 0 ? 0x8 : 0) | (image != 0 ? 0x10 : 0) | (id != 0 ? 0x100 : 0);
            o.s(x).s(y).s(w).s(h).s(f);
            if ((f & 0x80) != 0) o.b(selBorder);
            if ((f & 0x2) != 0) o.b(border);
            if ((f & 0x4) != 0) o.b(top).b(bottom);
            if ((f & 0x8) != 0) o.b(selBottom).b(selTop);
            if ((f & 0x10) != 0) o.i(image);
            if ((f & 0x100) != 0) o.s(id);
            o.s(action);
        }
    }

    /** TextBlock (type 1): colour, font, alignment (0 left, 1 right, 2 centre), vertical (0 top, 3 bottom, 5 middle). */
    static byte[] text(Box b, int colour, int selColour, int font, int align, int valign, char key, String text) {
        Out o = new Out().b(1);
        b.write(o);
        o.b(colour).b(font).b(align).b(valign).s(key).b(selColour != 0 ? 0x2 : 0).str(text);
        if (selColour != 0) {
            o.b(selColour);
        }
        return o.toByteArray();
    }

    static byte[] picture(Box b) {   // ImageComponent (type 3)
        Out o = new Out().b(3);
        b.write(o);
        return o.toByteArray();
    }

    /** Container.load: widget part, ushort scrollStep, ubyte steps, byte flags, short n, n children. */
    static void layout(Out o, Box b, int scrollStep, List<byte[]> kids) {
        b.write(o);
        o.s(scrollStep).b(scrollStep > 0 ? 4 : 1).b(0).s(kids.size());
        for (byte[] k : kids) {
            o.bytes(k);
        }
    }

    static final class Screen {
        final Out commands = new Out();
        final List<byte[]> kids = new ArrayList<>();
        int style, count, scrollStep;
        String title;
        Box root;

        Screen(int style, String title, Box root) { this.style = style; this.title = title; this.root = root; }

        Screen command(int slot, int type, int action, byte[] payload) {
            commands.b(slot).b(type).s(action).s(payload.length).bytes(payload);
            count++;
            return this;
        }

        byte[] record(int id, boolean show) {
            Out o = new Out().i(id).b(show ? 1 : 0).b(style).str(title).s(count).bytes(commands.toByteArray());
            layout(o, root, scrollStep, kids);
            return o.toByteArray();
        }
    }

    static final String[][] HOME_ITEMS = {
            {"1", "1 Long text", "1"}, {"3", "2 Images, overlay", "2"},
            {"11", "Store: read record", ""}, {"12", "Store: search image 101", ""}, {"13", "Store: delete record", ""},
            {"14", "Store: clear", ""}, {"15", "Store: size", ""}, {"16", "Store: benchmark", ""},
            {"20", "Upload stored record", ""}, {"21", "", ""}, {"30", "Help (local alert)", ""},
            {"99", "Unknown action 99", ""}};
    static final int UPDATE_ITEM = 9;   // the index of action 21 above

    static String updateLabel() {
        return updateCount == 0 ? "Update this screen" : "Updated " + updateCount + "x, again?";
    }

    static byte[] listItem(int index, String label, int action, char key) {
        Box b = new Box(2, index * 24, width - 4, 22).on(0x1).fill(8, 1).selFill(3, 10).border(0, 2)
                .id(10 + index).action(action);
        return text(b, 2, 9, 1, 0, 5, key, label);
    }

    static byte[] screen(int id, boolean show) {
        int w = width, h = height;
        Screen s;
        switch (id) {
            case ROOT: {
                s = new Screen(0, "Stand-in home", new Box(0, 0, w, h).bg(1, 1));
                String help = "This home list comes from the stand-in server. Keys 1-3 are shortcuts.";
                s.command(0, 0, 41, new byte[0]).command(1, 1, 0, new byte[0])
                        .command(2, 6, 30, new Out().str(help).b(1).toByteArray());   // help alert: String text, boolean
                s.kids.add(picture(new Box(2, 2, 40, 24).image(102).on(0x800)));
                s.kids.add(text(new Box(44, 0, w - 44, 28).id(1), 11, 0, 2, 0, 5, (char) 0,
                        okCount == 0 ? "Thin client" : "OK pressed " + okCount + "x"));
                List<byte[]> items = new ArrayList<>();
                for (int i = 0; i < HOME_ITEMS.length; i++) {
                    String[] it = HOME_ITEMS[i];
                    String label = it[0].equals("21") ? updateLabel() : it[1];
                    items.add(listItem(i, label, Integer.parseInt(it[0]), it[2].isEmpty() ? 0 : it[2].charAt(0)));
                }
                for (int i = 0; i < addedItems; i++) {
                    items.add(listItem(HOME_ITEMS.length + i, "Added item " + (i + 1), 99, (char) 0));
                }
                Out list = new Out().b(2);
                layout(list, new Box(0, 30, w, h - 30).on(0x1), 48, items);
                s.kids.add(list.toByteArray());
                break;
            }
            case TEXT: {
                s = new Screen(0, "Long text", new Box(0, 0, w, h).bg(8, 1));
                s.command(0, 0, 40, new byte[0]).command(1, 1, 0, new byte[0]);
                s.scrollStep = 3 * lineHeights[1];
                int y = 0;
                s.kids.add(text(new Box(0, y, w, 24), 11, 0, 2, 2, 5, (char) 0, "A long text"));
                y += 26;
                String[][] paragraphs = {
                        {"0", "This screen is one long text laid out by the client: the server sends only the words and"
                                + " the boxes. Lines wrap at spaces, after ; and / and at hyphens, so long-winded"
                                + " sentences find their own breaks on any screen width."},
                        {"0", "Escapes: \\2bold font\\1 and back, \\Eorange\\A, \\Fgreen\\A, \\Gred\\A and \\Lyellow\\A"
                                + " from the palette, \\:D\\J white on blue\\;\\A as a background, then the reset."},
                        {"2", "This paragraph is centred: every line sits in the middle of its box."},
                        {"1", "And this one is aligned to the right edge, line by line, as a right column."},
                        {"0", "Hard breaks:\n- first line\n- second line\n- third line"},
                        {"0", "\\2Bold start,\\1 then the normal font again; the line height stays the one of the"
                                + " first font."},
                        {"0", "Scroll with the keys or drag with the pointer: the root is taller than the screen and"
                                + " scrolls a few lines at a time. The end is near."},
                        {"0", "A backslash is written twice: \\\\ (last paragraph)."}};
                for (String[] para : paragraphs) {
                    int ph = lines(para[1], w) * lineHeights[1] + 4;
                    s.kids.add(text(new Box(0, y, w, ph), 2, 0, 1, Integer.parseInt(para[0]), 0, (char) 0, para[1]));
                    y += ph + 6;
                }
                break;
            }
            case OVERLAY: {
                int oh = h * 45 / 100;
                s = new Screen(1, "Overlay", new Box(0, h - oh, w, oh).border(1, 0).bg(7, 8));
                s.command(0, 2, 50, new byte[0]);
                s.kids.add(text(new Box(4, 4, w - 8, oh - 36), 2, 0, 1, 0, 0, (char) 0,
                        "A partial overlay over the lower part of the screen. \\EBack\\A closes it."));
                s.kids.add(text(new Box(8, oh - 30, w - 16, 22).on(0x1).fill(8, 1).selFill(3, 10).border(0, 2).action(3),
                        2, 9, 1, 2, 5, (char) 0, "Show the images"));
                break;
            }
            case IMAGES: {
                s = new Screen(0, "Images", new Box(0, 0, w, h).bg(1, 8));
                s.command(0, 0, 40, new byte[0]).command(1, 1, 0, new byte[0]);
                s.kids.add(text(new Box(0, 0, w, 22), 11, 0, 2, 2, 5, (char) 0, "Images"));
                s.kids.add(picture(new Box(4, 26, 56, 56).bg(4, 6).image(101)));
                s.kids.add(picture(new Box(64, 26, w - 68, 56).border(1, 0).image(101).on(0x800)));
                s.kids.add(picture(new Box(4, 88, w - 8, h - 88 - 24).bg(3, 1).image(102).on(0x800)));
                // a partial overlay opened from here stays above this screen; fullscreen resizes the canvas
                s.kids.add(text(new Box(4, h - 22, w / 2 - 6, 20).on(0x1).fill(8, 1).selFill(3, 10).border(0, 2).action(2),
                        2, 9, 1, 2, 5, (char) 0, "Overlay"));
                s.kids.add(text(new Box(w / 2 + 2, h - 22, w / 2 - 6, 20).on(0x1).fill(8, 1).selFill(3, 10).border(0, 2)
                        .action(60), 2, 9, 1, 2, 5, (char) 0, "Fullscreen"));
                break;
            }
            default: {
                int oh = 4 * lineHeights[1] + 8;
                s = new Screen(1, "Missing", new Box(0, h - oh, w, oh).border(1, 0).bg(8, 1));
                s.command(0, 2, 50, new byte[0]);
                s.kids.add(text(new Box(0, 0, w, oh), 2, 0, 1, 2, 5, (char) 0,
                        "Screen " + id + " is not part of this stand-in."));
            }
        }
        return s.record(id, show);
    }

    /** Estimates the wrapped lines of a font 1 text (greedy at spaces, \\1 \\2 switch fonts), one line to spare. */
    static int lines(String t, int w) {
        int lines = 1, line = 0, word = 0, font = 1;
        for (int i = 0; i <= t.length(); i++) {
            char c = i < t.length() ? t.charAt(i) : '\n';
            if (c == '\\' && i + 1 < t.length() && (c = t.charAt(++i)) != '\\') {
                font = c == '2' ? 2 : c == '1' ? 1 : font;   // other escapes take no room
                continue;
            }
            if (c == ' ' || c == '\n') {
                if (line > 0 && line + word > w - 4) {
                    lines++;
                    line = 0;
                }
                line += word + glyphWidths[font][0];
                word = 0;
                if (c == '\n') {
                    lines++;
                    line = 0;
                }
            } else if (c >= FIRST_FONT_CODE && c <= LAST_FONT_CODE) {
                word += glyphWidths[font][c - FIRST_FONT_CODE];
            }
        }
        return lines;
    }

    // ---------------------------------------------------------------- border styles, fonts, images

    /** 50: ushort n, n x (ubyte id, ubyte colours, colours x int, ubyte left, top, right, bottom, indices). */
    static byte[] borderStyles() {
        Out o = new Out().s(2);
        // style 1: a 2-pixel frame with rounded corners; 0 = transparent, 1 = frame, 2 = inner line
        o.b(1).b(3).i(0).i(0xFF6A88A8).i(0xFF2A4058).b(2).b(2).b(2).b(2);
        // in Widget.paint's order: corner, top rows, corner, left columns, right columns, fill, corner, bottom rows, corner
        int[] frame = {0, 1, 1, 2,   1, 2,   1, 0, 2, 1,   1, 2,   2, 1,   0,   1, 2, 0, 1,   2, 1,   2, 1, 1, 0};
        for (int c : frame) {
            o.b(c);
        }
        // style 2: a 1-pixel light frame, no fill (the selected gradient shows inside)
        o.b(2).b(2).i(0).i(0xFF9CCBFF).b(1).b(1).b(1).b(1);
        for (int c : new int[]{1, 1, 1, 1, 1, 0, 1, 1, 1}) {
            o.b(c);
        }
        return o.toByteArray();
    }

    /** 4: byte id, int height, short lineHeight, ubyte lowCode, ubyte highCode, String chars, per char width + codes. */
    static void makeFont(int id, Font font) {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D pg = probe.createGraphics();
        hints(pg);
        FontMetrics fm = pg.getFontMetrics(font);
        int ascent = fm.getAscent(), rows = fm.getAscent() + fm.getDescent();
        StringBuilder chars = new StringBuilder();
        Out glyphs = new Out();
        glyphWidths[id] = new int[LAST_FONT_CODE - FIRST_FONT_CODE + 1];
        for (char c = FIRST_FONT_CODE; c <= LAST_FONT_CODE; c++) {
            int w = Math.max(1, Math.min(127, fm.charWidth(c)));
            BufferedImage img = new BufferedImage(w, rows, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = img.createGraphics();
            hints(g);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), 0, ascent);
            g.dispose();
            int[] cover = img.getRaster().getPixels(0, 0, w, rows, (int[]) null);
            chars.append(c);
            glyphWidths[id][c - 32] = w;
            glyphs.b(w);
            for (int i = 0; i < cover.length; ) {   // run-length codes over the w x rows pixels, row by row
                int v = cover[i] < LOW_CODE ? 0 : cover[i] > HIGH_CODE ? 255 : cover[i];
                if (v == 0 || v == 255) {
                    int run = 1, limit = v == 0 ? LOW_CODE : 255 - HIGH_CODE;
                    while (i + run < cover.length && run < limit && same(cover[i + run], v)) {
                        run++;
                    }
                    glyphs.b(v == 0 ? run - 1 : 256 - run);
                    i += run;
                } else {
                    glyphs.b(v);
                    i++;
                }
            }
        }
        pg.dispose();
        lineHeights[id] = rows;
        Out o = new Out().b(id).i(rows).s(rows).b(LOW_CODE).b(HIGH_CODE).str(chars.toString()).bytes(glyphs.toByteArray());
        fontRecords[id] = o.toByteArray();
        log("font " + id + ": " + font.getFontName() + " " + font.getSize() + ", " + chars.length() + " glyphs, "
                + rows + " rows, record " + fontRecords[id].length + " bytes");
    }

    static boolean same(int coverage, int v) {
        return v == 0 ? coverage < LOW_CODE : coverage > HIGH_CODE;
    }

    static void hints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    /** The waiting dialog's picture: a shaded disc with a faint halo (partial alpha at the edge). */
    static BufferedImage circle(int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        hints(g);
        g.setColor(new Color(0x60, 0xA8, 0xFF, 90));
        g.fill(new Ellipse2D.Float(0, 0, size, size));
        float r = size / 2f - 4;
        g.setPaint(new RadialGradientPaint(size * 0.4f, size * 0.35f, r * 1.4f, new float[]{0f, 1f},
                new Color[]{new Color(0x9C, 0xD4, 0xFF), new Color(0x16, 0x40, 0x80)}));
        g.fill(new Ellipse2D.Float(4, 4, 2 * r, 2 * r));
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawArc(14, 14, size - 28, size - 28, 90, 270);
        g.dispose();
        return img;
    }

    /** The home screen's picture: a small landscape card with rounded corners. */
    static BufferedImage landscape(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        hints(g);
        g.setClip(new RoundRectangle2D.Float(0, 0, w, h, 14, 14));
        g.setPaint(new GradientPaint(0, 0, new Color(0x2F, 0x7F, 0xD8), 0, h, new Color(0xBF, 0xE4, 0xFF)));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0xFF, 0xE0, 0x60));
        g.fill(new Ellipse2D.Float(w * 0.65f, h * 0.12f, h * 0.35f, h * 0.35f));
        Path2D hills = new Path2D.Float();
        hills.moveTo(0, h);
        hills.lineTo(0, h * 0.7);
        hills.quadTo(w * 0.25, h * 0.35, w * 0.5, h * 0.7);
        hills.quadTo(w * 0.75, h * 0.45, w, h * 0.65);
        hills.lineTo(w, h);
        hills.closePath();
        g.setColor(new Color(0x4C, 0xC8, 0x70));
        g.fill(hills);
        g.dispose();
        return img;
    }

    /** 5: int id, short offsetX, short offsetY (-1 centred), short w, short h, int pngLength, png, alpha mask. */
    static void makeImage(int id, BufferedImage argb) {
        int w = argb.getWidth(), h = argb.getHeight();
        int[] px = argb.getRGB(0, 0, w, h, null, 0, w);
        BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);   // colours only: the mask has the alpha
        rgb.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(rgb, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Out mask = new Out();
        for (int i = 0; i < px.length; ) {   // b < 64: one pixel of alpha b*4; b >= 64: next byte's count of alpha (b&63)*4
            int a = (px[i] >>> 24) >> 2, run = 1;
            while (i + run < px.length && run < 255 && (px[i + run] >>> 24) >> 2 == a) {
                run++;
            }
            if (run >= 3) {
                mask.b(64 | a).b(run);
            } else {
                run = 1;
                mask.b(a);
            }
            i += run;
        }
        Out o = new Out().i(id).s(-1).s(-1).s(w).s(h).i(png.size()).bytes(png.toByteArray()).bytes(mask.toByteArray());
        imageRecords.put(id, o.toByteArray());
        log("image " + id + ": " + w + "x" + h + ", png " + png.size() + " bytes, mask " + mask.size() + " bytes");
    }

    // ---------------------------------------------------------------- bytes and logging

    /** Big-endian writer with the client's ByteArrayStream encodings (writeString: ushort length + UTF-8). */
    static final class Out extends ByteArrayOutputStream {
        Out b(int v) { write(v); return this; }
        Out s(int v) { write(v >> 8); write(v); return this; }
        Out i(int v) { s(v >> 16); s(v); return this; }
        Out l(long v) { i((int) (v >> 32)); i((int) v); return this; }
        Out bytes(byte[] a) { writeBytes(a); return this; }
        Out str(String t) {
            byte[] u = t.getBytes(StandardCharsets.UTF_8);
            return s(u.length).bytes(u);
        }
    }

    static String string(ByteBuffer in) {
        byte[] u = new byte[in.getShort() & 0xFFFF];
        in.get(u);
        return new String(u, StandardCharsets.UTF_8);
    }

    static String hex(ByteBuffer in, int max) {
        StringBuilder sb = new StringBuilder();
        ByteBuffer d = in.duplicate();
        for (int i = 0; i < max && d.hasRemaining(); i++) {
            sb.append(i > 0 ? " " : "").append(String.format("%02x", d.get()));
        }
        return d.hasRemaining() ? sb + " .." : sb.toString();
    }

    static final Map<Integer, String> NAMES = Map.ofEntries(Map.entry(1, "login"), Map.entry(2, "action"),
            Map.entry(3, "message"), Map.entry(4, "store-result"), Map.entry(5, "duration"), Map.entry(7, "screen-request"),
            Map.entry(10, "logout"), Map.entry(32, "poll"), Map.entry(39, "wake-up"), Map.entry(51, "resize"),
            Map.entry(59, "upload-header"), Map.entry(60, "upload-chunk"));

    static String name(int type) {
        return NAMES.getOrDefault(type, "type-" + type);
    }

    static synchronized void log(String line) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + line);
    }
}
