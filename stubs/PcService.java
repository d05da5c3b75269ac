/*
 * Stand-in for the PC-side service that the phone remote talks to; the real one is a Windows
 * host program that this project does not have. It speaks the same protocol (frames of
 * MsgProtocol: 2 zero bytes, 4-byte big-endian length, type, action, body, 0x77 0x77):
 *   UDP 8235  discovery: "phoneIp:port" in, "hostname:::address" back to that port
 *   TCP 8235  heartbeat: (0,0, phone address) in, (0,1, hostname) back, then closed
 *   TCP 8233  control: password check, photos and files saved into the inbox folder, close;
 *             keyboard enable / disable and slides sent back to the phone
 *   UDP 8233  mouse, keyboard, monitor and slide show actions, one printed line each
 * Run it with: java stubs/PcService.java [--password P] [--name HOST] [--address IP]
 *   [--slides FOLDER] [--inbox FOLDER]
 * Standard input takes "keyboard enable", "keyboard disable" and "close" (drops the phone).
 */

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class PcService {
    static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    static String password = "", name = "PC", address = "127.0.0.1";
    static File slidesDir, inbox = new File("received");
    static List<File> slides = new ArrayList<>();
    static int currentSlide = 1;
    static volatile Socket phone;
    static int photoCount = 0;

    @SuppressWarnings("deprecation")
    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--password": password = args[i + 1]; break;
                case "--name": name = args[i + 1]; break;
                case "--address": address = args[i + 1]; break;
                case "--slides": slidesDir = new File(args[i + 1]); break;
                case "--inbox": inbox = new File(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown setting " + args[i]);
            }
        }
        inbox.mkdirs();
        InetAddress self = InetAddress.getByName(address);
        MulticastSocket discovery = new MulticastSocket(8235);
        discovery.joinGroup(InetAddress.getByName("224.0.0.1"));
        ServerSocket heartbeat = new ServerSocket(8235, 50, self);
        ServerSocket control = new ServerSocket(8233, 50, self);
        DatagramSocket actions = new DatagramSocket(new InetSocketAddress(self, 8233));
        start(() -> discover(discovery));
        start(() -> { while (true) { Socket s = heartbeat.accept(); start(() -> heartbeat(s)); } });
        start(() -> { while (true) { Socket s = control.accept(); start(() -> control(s)); } });
        start(() -> { while (true) act(actions); });
        out.println("ready " + name + " " + address);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            switch (line.trim()) {
                case "keyboard enable": send(1, 1, null); out.println("sent keyboard enable"); break;
                case "keyboard disable": send(1, 2, null); out.println("sent keyboard disable"); break;
                case "close": if (phone != null) phone.close(); out.println("closed the connection"); break;
                default: out.println("unknown command " + line);
            }
        }
        Thread.sleep(Long.MAX_VALUE);
    }

    interface Job { void run() throws Exception; }

    static void start(Job job) {
        Thread t = new Thread(() -> {
            try { job.run(); } catch (Exception e) { out.println("error " + e); }
        });
        t.setDaemon(true);
        t.start();
    }

    static byte[] frame(int type, int action, byte[] body) {
        int n = body == null ? 0 : body.length;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0); b.write(0);
        b.writeBytes(intBytes(n + 2));
        b.write(type); b.write(action);
        if (body != null) b.writeBytes(body);
        b.write(0x77); b.write(0x77);
        return b.toByteArray();
    }

    static byte[] intBytes(int v) {
        return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    static int intAt(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }

    static String text(byte[] b, int from) {
        return new String(b, from, b.length - from, StandardCharsets.UTF_8);
    }

    /** Reads one frame: returns {type, action, body...}, or null at the end of the stream. */
    static byte[] read(DataInputStream in) throws IOException {
        byte[] head = new byte[6];
        try { in.readFully(head); } catch (EOFException e) { return null; }
        if (head[0] != 0 || head[1] != 0) throw new IOException("bad frame start");
        byte[] rest = new byte[intAt(head, 2) + 2];
        in.readFully(rest);
        if (rest[rest.length - 2] != 0x77 || rest[rest.length - 1] != 0x77) throw new IOException("bad frame end");
        return Arrays.copyOf(rest, rest.length - 2);
    }

    static byte[] body(byte[] msg) {
        return Arrays.copyOfRange(msg, 2, msg.length);
    }

    static synchronized void send(int type, int action, byte[] body) throws IOException {
        Socket s = phone;
        if (s == null) { out.println("no phone connected"); return; }
        OutputStream os = s.getOutputStream();
        os.write(frame(type, action, body));
        os.flush();
    }

    static void discover(MulticastSocket socket) throws IOException {
        byte[] buf = new byte[512];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            String probe = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8);
            int colon = probe.lastIndexOf(':');
            if (probe.contains(":::") || colon < 0) continue;
            byte[] answer = (name + ":::" + address).getBytes(StandardCharsets.UTF_8);
            InetSocketAddress to = new InetSocketAddress(probe.substring(0, colon), Integer.parseInt(probe.substring(colon + 1)));
            try (DatagramSocket reply = new DatagramSocket()) {
                reply.send(new DatagramPacket(answer, answer.length, to));
            }
            out.println("discovery probe from " + probe);
        }
    }

    static void heartbeat(Socket s) throws IOException {
        try (s) {
            byte[] msg = read(new DataInputStream(s.getInputStream()));
            if (msg == null) return;
            s.getOutputStream().write(frame(0, 1, name.getBytes(StandardCharsets.UTF_8)));
            out.println("heartbeat from " + text(msg, 2));
        }
    }

    static void control(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        byte[] msg = read(in);
        if (msg == null) { s.close(); return; }
        if (!text(msg, 2).equals(password)) {
            s.getOutputStream().write(frame(0, 0x0F, null));
            s.close();
            out.println("wrong password");
            return;
        }
        synchronized (PcService.class) {
            phone = s;
            s.getOutputStream().write(frame(0, 1, name.getBytes(StandardCharsets.UTF_8)));
        }
        out.println("connected");
        try {
            while ((msg = read(in)) != null) {
                byte[] body = body(msg);
                int kind = msg[0] << 8 | msg[1];
                if (kind == 0x0000) {
                    out.println("phone model " + text(body, 0));
                } else if (kind == 0x0201) {
                    File f = new File(inbox, "photo-" + (++photoCount) + ".jpg");
                    save(f, Arrays.copyOfRange(body, 4, body.length));
                    out.println("photo angle=" + intAt(body, 0) + " saved " + f.getPath());
                } else if (kind == 0x0601) {
                    int n = intAt(body, 0);
                    String fileName = new String(body, 4, n, StandardCharsets.UTF_8);
                    File f = new File(inbox, new File(fileName).getName());
                    save(f, Arrays.copyOfRange(body, 4 + n, body.length));
                    out.println("file " + fileName + " saved " + f.getPath());
                } else if (kind == 0x0701) {
                    out.println("close message");
                    break;
                } else {
                    out.println("unknown message " + msg[0] + "," + msg[1]);
                }
            }
        } catch (IOException e) {
            out.println("connection ended: " + e.getMessage());
        }
        s.close();
    }

    static void save(File f, byte[] data) throws IOException {
        try (FileOutputStream os = new FileOutputStream(f)) { os.write(data); }
    }

    static String move(byte[] b) {
        String[] d = text(b, 8).split(":");
        return "dpi=" + intAt(b, 0) + " ms=" + intAt(b, 4) + " dx=" + d[0] + " dy=" + d[1];
    }

    static void act(DatagramSocket socket) throws IOException {
        byte[] buf = new byte[65536];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        socket.receive(p);
        byte[] msg = read(new DataInputStream(new ByteArrayInputStream(buf, 0, p.getLength())));
        byte[] b = body(msg);
        switch (msg[0] << 8 | msg[1]) {
            case 0x0101: out.println("mouse move " + move(b)); break;
            case 0x0102: out.println("mouse write start " + move(b)); break;
            case 0x0103: out.println("mouse write move " + move(b)); break;
            case 0x0104: out.println("mouse left click"); break;
            case 0x0105: out.println("mouse left double click"); break;
            case 0x0106: out.println("mouse left down"); break;
            case 0x0107: out.println("mouse left up"); break;
            case 0x0108: out.println("mouse right click"); break;
            case 0x0109: out.println("mouse wheel dpi=" + intAt(b, 0) + " amount=" + text(b, 4)); break;
            case 0x010A: out.println("mouse switch pointer shape"); break;
            case 0x0301: out.println("keyboard text " + text(b, 0)); break;
            case 0x0302: out.println("keyboard delete count=" + intAt(b, 0)); break;
            case 0x0303: out.println("keyboard enter"); break;
            case 0x0304: out.println("keyboard key code=" + intAt(b, 0)); break;
            case 0x0401: out.println("monitor switch"); break;
            case 0x0501: play(); break;
            case 0x0502: out.println("slides stop"); break;
            case 0x0503: showSlide(intAt(b, 0)); break;
            case 0x0504: showSlide(currentSlide - 1); break;
            case 0x0505: showSlide(currentSlide + 1); break;
            case 0x0506:
                send(5, 2, String.valueOf(currentSlide).getBytes(StandardCharsets.UTF_8));
                out.println("slides told current " + currentSlide);
                break;
            default: out.println("unknown action " + msg[0] + "," + msg[1]);
        }
    }

    static void play() throws IOException {
        File[] files = slidesDir == null ? null : slidesDir.listFiles(
                f -> f.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp)"));
        if (files == null || files.length == 0) {
            send(5, 3, null);
            out.println("slides cannot play");
            return;
        }
        Arrays.sort(files);
        slides = Arrays.asList(files);
        currentSlide = 1;
        for (int i = 0; i < files.length; i++) {
            byte[] image = java.nio.file.Files.readAllBytes(files[i].toPath());
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.writeBytes(intBytes(i + 1));
            b.writeBytes(image);
            send(5, 1, b.toByteArray());
        }
        out.println("slides play " + files.length);
    }

    static void showSlide(int n) throws IOException {
        currentSlide = Math.max(1, Math.min(slides.size(), n));
        send(5, 2, String.valueOf(currentSlide).getBytes(StandardCharsets.UTF_8));
        out.println("slides current " + currentSlide);
    }
}
