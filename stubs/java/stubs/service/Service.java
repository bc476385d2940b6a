package stubs.service;

import com.hp.myroom.QObjMsg;
import com.hp.myroom.RoomRecord;
import com.hp.myroom.ServerErrors;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import stubs.natives.ShadowCipher;

/**
 * Stand-in for the remote service that the app talks to, the manager and the room server ("ES"),
 * which can't be had here: one TLS listener on port 5228 serves both sides and a UDP socket the
 * rooms' datagrams, in the app's own messages (QObjMsg). It checks what it is sent against its data
 * file (stubs/service.txt: accounts, rooms, standing room keys) and answers with the codes of
 * ServerErrors; Room relays room traffic and Participant does what other participants would do.
 * start() brings it up once in this JVM.
 */
public class Service
{
    public static final int PORT = 5228;
    /** The room server's name that 31105 hands out; stubs/hosts maps it to this machine. */
    public static final String ROOM_SERVER = "es.server.example";
    /** The nonce the app seeds its Cipher with for the UDP link (UdpSocket.setTarget). */
    static final long NONCE = 58934;
    static final UUID ZERO = new UUID(0, 0);
    /** Where log uploads (31090, 31091) are kept. */
    public static final File UPLOADS = new File(ServiceTrust.DIR.getParentFile(), "target/service");

    private static Service running;

    final Map<Long, Account> accounts = new LinkedHashMap<>();
    final Map<Long, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Key> keys = new HashMap<>();
    private final Map<String, Entry> entries = new HashMap<>();
    private final Map<Long, Conn> logons = new HashMap<>();
    private final Set<String> grants = new HashSet<>();
    private final List<Conn> conns = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextGuest = 100000;
    private final ServerSocket server;
    final DatagramSocket udp;

    static final class Account
    {
        long id;
        String email, password, name;
        byte[] picture;
        long pictureTime;
    }

    private static final class Key
    {
        final long room, expires;

        Key(long room, long expires)
        {
            this.room = room;
            this.expires = expires;
        }
    }

    /** What a 31105 grants: one entry of one user into one room. */
    private static final class Entry
    {
        long user, room;
        String name;
        Account account;
        byte role;
        byte[] key;
    }

    /**
     * Brings the stand-in up, once in this JVM, and returns it. One started by another Robolectric
     * sandbox (its own copy of these classes) is closed first, so that this one has the port.
     */
    public static synchronized Service start()
    {
        if (running == null)
        {
            try
            {
                Object before = System.getProperties().get(Service.class.getName());
                if (before instanceof Closeable)
                    ((Closeable) before).close();
                running = new Service();
                Closeable close = () -> {
                    running.server.close();
                    running.udp.close();
                };
                System.getProperties().put(Service.class.getName(), close);
            } catch (Exception e)
            {
                throw new IllegalStateException("service stand-in: " + e, e);
            }
        }
        return running;
    }

    private Service() throws Exception
    {
        load();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        server = ServiceTrust.serverContext().getServerSocketFactory().createServerSocket(PORT, 50, local);
        udp = new DatagramSocket(0, local);
        thread(this::accept, "service stand-in");
        thread(this::receiveDatagrams, "service stand-in UDP");
    }

    private static void thread(Runnable r, String name)
    {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** Reads the data file: accounts, rooms with their members, standing room keys. */
    private void load() throws IOException
    {
        accounts.clear();
        rooms.clear();
        keys.clear();
        for (String line : Files.readAllLines(new File(ServiceTrust.DIR, "service.txt").toPath()))
        {
            String[] f = line.trim().split("\\s*\\|\\s*");
            switch (f[0].trim())
            {
                case "account":
                    Account a = new Account();
                    a.id = Long.parseLong(f[1]);
                    a.email = f[2];
                    a.password = f[3];
                    a.name = f[4];
                    if (!f[5].equals("-"))
                    {
                        File picture = new File(ServiceTrust.DIR, f[5]);
                        a.picture = Files.readAllBytes(picture.toPath());
                        a.pictureTime = picture.lastModified() / 1000;
                    }
                    accounts.put(a.id, a);
                    break;
                case "room":
                    rooms.put(Long.parseLong(f[1]), new Room(this, Long.parseLong(f[1]), f[2], Long.parseLong(f[3]), Integer.parseInt(f[4]), f[5].equals("1")));
                    break;
                case "member":
                    rooms.get(Long.parseLong(f[1])).access.put(Long.parseLong(f[2]), Byte.parseByte(f[3]));
                    break;
                case "key":
                    keys.put(f[1], new Key(Long.parseLong(f[2]), Long.MAX_VALUE));
                    break;
            }
        }
    }

    /**
     * Drops every connection and participant and reads the data file again, as if the stand-in had
     * just started.
     */
    public synchronized void reset() throws IOException
    {
        for (Conn c : new ArrayList<>(conns))
            c.close();
        for (Room r : rooms.values())
            for (Room.Member m : new ArrayList<>(r.present))
                r.leave(m);
        entries.clear();
        grants.clear();
        logons.clear();
        load();
    }

    // -- the API: what the service sends without a request

    /** A participant joins a room: who is an account's email, or else a guest's name. */
    public synchronized Participant join(long roomId, String who)
    {
        Account a = account(who);
        Room room = rooms.get(roomId);
        Participant p = a != null ? new Participant(this, a.id, a.name, a.email, a)
                : new Participant(this, nextGuest++, who, "", null);
        p.role = room.access(p.id);
        room.join(p);
        return p;
    }

    /** 3333: invites a logged-on user into a room; the pulled-in enter (31095) is then let in. */
    public synchronized void invite(long userId, long roomId, long fromUserId)
    {
        grant(userId, roomId);
        send(logons.get(userId), msg(3333, m -> {
            m.addUint64(userId);
            m.addUint16(0);
            m.addUint64(roomId);
            m.addUint64(fromUserId);
            m.addByte((byte) 0);
            m.addBool(true);
        }));
    }

    /** 31025: tells a logged-on user that his buddies (1) or rooms (2, 6) changed. */
    public synchronized void userInfoChanged(long userId, int what)
    {
        send(logons.get(userId), msg(31025, m -> {
            m.addUint64(userId);
            m.addUint8(what);
        }));
    }

    /** 1183: tells a logged-on user that his account logged on elsewhere. */
    public synchronized void logonElsewhere(long userId)
    {
        send(logons.get(userId), msg(1183, m -> m.addUint64(userId)));
    }

    synchronized void grant(long userId, long roomId)
    {
        grants.add(userId + ":" + roomId);
    }

    private static void send(Conn c, byte[] msg)
    {
        if (c != null)
            c.send(msg);
    }

    private Account account(String email)
    {
        for (Account a : accounts.values())
            if (a.email.equalsIgnoreCase(email))
                return a;
        return null;
    }

    // -- messages

    interface Fields
    {
        void add(QObjMsg m) throws IOException;
    }

    /** A finished message of the app's protocol, its bytes exactly. */
    static byte[] msg(int opcode, Fields fields)
    {
        try
        {
            QObjMsg m = new QObjMsg(opcode);
            fields.add(m);
            m.finishMsg();
            return Arrays.copyOf(m.data(), m.size());
        } catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    static QObjMsg read(byte[] msg)
    {
        try
        {
            return new QObjMsg(msg, msg.length, true);
        } catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** 9999: the answer to a command, 0 for success or an error code of ServerErrors. */
    static byte[] response(long user, int command, int code)
    {
        return msg(9999, m -> {
            m.addUint64(user);
            m.addUint16(0);
            m.addUint16(command);
            m.addUint16(code);
        });
    }

    // -- the listener

    private void accept()
    {
        while (!server.isClosed())
        {
            try
            {
                Conn c = new Conn(server.accept());
                synchronized (this)
                {
                    conns.add(c);
                }
                thread(c, "service stand-in connection");
            } catch (IOException e)
            {
                // a failed handshake or accept: the next one
            }
        }
    }

    /** One connection of the app, to the manager side or the room side. */
    final class Conn implements Runnable
    {
        private final Socket socket;
        private final OutputStream out;
        long userId;
        UUID logonToken = ZERO;
        Account account;
        String name;
        AppMember member;

        Conn(Socket socket) throws IOException
        {
            this.socket = socket;
            out = socket.getOutputStream();
        }

        @Override
        public void run()
        {
            try
            {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true)
                {
                    byte control = in.readByte();
                    int size = in.readInt();
                    if (size < 7)
                        break;
                    byte[] b = new byte[size];
                    ByteBuffer.wrap(b).put(control).putInt(size);
                    in.readFully(b, 5, size - 5);
                    synchronized (Service.this)
                    {
                        handle(this, b, read(b));
                    }
                }
            } catch (Exception e)
            {
                // closed by the app, or a message it could not have sent
            } finally
            {
                close();
            }
        }

        void send(byte[] msg)
        {
            synchronized (out)
            {
                try
                {
                    out.write(msg);
                    out.flush();
                } catch (IOException e)
                {
                    // the reader sees the closed socket and lets the member leave
                    closeSocket();
                }
            }
        }

        private void closeSocket()
        {
            try
            {
                socket.close();
            } catch (IOException e)
            {
                // closed already
            }
        }

        void close()
        {
            closeSocket();
            synchronized (Service.this)
            {
                conns.remove(this);
                if (member != null && member.room != null)
                    member.room.leave(member);
                if (logons.get(userId) == this)
                    logons.remove(userId);
            }
        }
    }

    /** The app in a room, reached over its connection, and for audio over UDP once it has sent a datagram. */
    final class AppMember extends Room.Member
    {
        final Conn conn;
        final byte[] key;
        SocketAddress udpAddress;

        AppMember(Conn conn, Entry e)
        {
            super(e.user, e.name, e.account != null ? e.account.email : "", e.account);
            this.conn = conn;
            key = e.key;
            role = e.role;
        }

        @Override
        void deliver(byte[] msg)
        {
            conn.send(msg);
        }

        @Override
        void deliverAudio(byte[] msg)
        {
            if (udpAddress == null)
            {
                deliver(msg);
                return;
            }
            byte[] b = msg.clone();
            ShadowCipher.crypt(key, NONCE, b, 7, b.length - 7);
            try
            {
                udp.send(new DatagramPacket(b, b.length, udpAddress));
            } catch (IOException e)
            {
                // a lost datagram
            }
        }
    }

    private void handle(Conn c, byte[] b, QObjMsg m) throws IOException
    {
        switch (m.opcode)
        {
            case 15:
                c.send(msg(16, x -> {}));
                break;
            case 65511:
                c.send(msg(65511, x -> {}));
                break;
            case 10000:
                handshake(c, m);
                break;
            case 31080:
            case 31089:
                logon(c, m);
                break;
            case 31068:
            case 31104:
            case 31095:
            case 31173:
                enter(c, m);
                break;
            case 22124:
                roomList(c, m);
                break;
            case 22101:
                profileImages(c, m);
                break;
            case 31074:
                createKey(c, m);
                break;
            case 31090:
            case 31091:
                upload(c, m);
                break;
            case 73: // status: taken, no answer
                break;
            case 31186:
                enterRoomServer(c, m);
                break;
            default:
                if (c.member != null && c.member.room != null)
                    c.member.room.handle(c.member, b, m);
        }
    }

    // -- the manager side

    private void handshake(Conn c, QObjMsg m)
    {
        UUID instance = m.readUuid();
        int command = m.readInt16();
        m.readByte();
        m.readByte();
        m.readByte();
        String version = m.readString();
        int code = version == null || version.isEmpty() ? ServerErrors.ERR_BAD_CLIENT_VERSION : 0;
        c.send(msg(10001, x -> {
            x.addUuid(instance);
            x.addUint16(command);
            x.addUint16(code);
        }));
    }

    /** 31080 by room key and name, 31089 by email and password; 31076 or 9998 with the error. */
    private void logon(Conn c, QObjMsg m)
    {
        UUID instance = m.readUuid();
        int command = m.readInt16();
        String first = m.readString();
        String second = m.readString();
        Account a = null;
        int error;
        if (m.opcode == 31080)
            error = keyError(first);
        else
        {
            a = account(first);
            error = a == null ? ServerErrors.ERR_EMAIL_DOES_NOT_EXIST
                    : !a.password.equals(second) ? ServerErrors.ERR_WRONG_PASSWORD : 0;
        }
        if (error != 0)
        {
            int code = error;
            c.send(msg(9998, x -> {
                x.addUuid(instance);
                x.addUint16(command);
                x.addUint16(m.opcode);
                x.addUint16(code);
            }));
            return;
        }
        c.account = a;
        c.userId = a != null ? a.id : nextGuest++;
        c.name = a != null ? a.name : second;
        c.logonToken = UUID.randomUUID();
        Conn before = logons.put(c.userId, c);
        if (before != null && before != c)
            before.send(msg(1183, x -> x.addUint64(c.userId)));
        Account account = a;
        c.send(msg(31076, x -> {
            x.addUuid(instance);
            x.addUint16(command);
            x.addUuid(c.logonToken);
            x.addUint64(c.userId);
            x.addString(c.name);
            x.addString("");
            x.addUint64(account != null ? account.pictureTime : 0);
        }));
    }

    private int keyError(String key)
    {
        Key k = keys.get(key);
        if (k == null)
            return ServerErrors.ERR_KEY_INVALID;
        return System.currentTimeMillis() > k.expires ? ServerErrors.ERR_KEY_EXPIRED : 0;
    }

    /** The logon token and user id that start each request of a logged-on user. */
    private boolean loggedOn(Conn c, QObjMsg m)
    {
        UUID token = m.readUuid();
        long user = m.readUint64();
        return c.userId != 0 && c.logonToken.equals(token) && c.userId == user;
    }

    /** 31068 by key, 31104 by room id, 31095 pulled in, 31173 moved: 31105, or 9999 with the error. */
    private void enter(Conn c, QObjMsg m)
    {
        int op = m.opcode;
        if (!loggedOn(c, m))
        {
            c.send(response(c.userId, op, ServerErrors.ERR_NOT_AUTHENTICATED));
            return;
        }
        int command = m.readUint16();
        int window = m.readInt32();
        long roomId;
        int error = 0;
        if (op == 31068)
        {
            String key = m.readString();
            error = keyError(key);
            roomId = error == 0 ? keys.get(key).room : 0;
        } else
        {
            if (op != 31104)
                m.readUint64(); // the user who pulled or moved him
            roomId = m.readUint64();
        }
        Room room = rooms.get(roomId);
        if (error == 0 && room == null)
            error = ServerErrors.ERR_ROOM_NOT_FOUND;
        else if (error == 0 && op != 31068 && room.access(c.userId) == RoomRecord.RAtemp && !grants.remove(c.userId + ":" + roomId))
            error = ServerErrors.ERR_NO_ROOM_ACCESS;
        else if (error == 0 && room.present.size() >= room.most)
            error = ServerErrors.ERR_ROOM_AT_MAX_USERS;
        if (error != 0)
        {
            c.send(response(c.userId, op, error));
            return;
        }
        Entry e = new Entry();
        e.user = c.userId;
        e.room = roomId;
        e.name = c.name;
        e.account = c.account;
        e.role = room.access(c.userId);
        e.key = new byte[32];
        random.nextBytes(e.key);
        String token = UUID.randomUUID().toString();
        entries.put(token, e);
        c.send(msg(31105, x -> {
            x.addUint64(c.userId);
            x.addUint16(command);
            x.addInt32(window);
            x.addUint64(roomId);
            x.addUint64(0);
            x.addBytes(e.key, 0, 32);
            x.addString(room.name);
            x.addByte(e.role);
            x.addString(ROOM_SERVER);
            x.addString("");
            x.addString(token);
            room.addPermissionsAndSettings(x);
        }));
    }

    /** 22124: 22125 with the rooms the account owns (access 0) or is a member of. */
    private void roomList(Conn c, QObjMsg m)
    {
        if (!loggedOn(c, m))
        {
            c.send(response(c.userId, m.opcode, ServerErrors.ERR_NOT_AUTHENTICATED));
            return;
        }
        int command = m.readUint16();
        List<Room> list = new ArrayList<>();
        for (Room r : rooms.values())
            if (c.account != null && r.access(c.userId) != RoomRecord.RAtemp)
                list.add(r);
        c.send(msg(22125, x -> {
            x.addUint64(c.userId);
            x.addUint16(command);
            x.addUint16(list.size());
            for (Room r : list)
            {
                x.addUint64(r.id);
                x.addString(r.name);
                x.addByte(r.access(c.userId));
                r.addPermissionsAndSettings(x);
            }
        }));
    }

    /** 22101: one 31054 for each asked user who has a profile picture. */
    private void profileImages(Conn c, QObjMsg m)
    {
        if (!loggedOn(c, m))
            return;
        int command = m.readUint16();
        m.readUint8();
        long count = m.readUint32();
        for (long i = 0; i < count; i++)
        {
            Account a = accounts.get(m.readUint64());
            if (a != null && a.picture != null)
                c.send(msg(31054, x -> {
                    x.addUint64(c.userId);
                    x.addUint16(command);
                    x.addUint64(a.id);
                    x.addUint64(a.pictureTime);
                    x.addByte((byte) 0);
                    x.addByte((byte) 0);
                    x.addUint32(a.picture.length);
                    x.addBytes(a.picture, 0, a.picture.length);
                }));
        }
    }

    /**
     * 31074: a new key of the asked type for a room the user is in and may make keys for, valid for
     * the lifetime RoomRecord.setRoomKey assumes (a day for KT_DAY, else five minutes); 31075.
     */
    private void createKey(Conn c, QObjMsg m)
    {
        if (!loggedOn(c, m))
        {
            c.send(response(c.userId, m.opcode, ServerErrors.ERR_NOT_AUTHENTICATED));
            return;
        }
        int command = m.readUint16();
        long roomId = m.readUint64();
        byte type = m.readByte();
        Room room = rooms.get(roomId);
        if (room == null || !room.quickKeys || room.member(c.userId) == null)
        {
            c.send(response(c.userId, m.opcode, ServerErrors.ERR_NO_PERMISSION));
            return;
        }
        String key;
        do
            key = String.valueOf(10000000 + random.nextInt(90000000));
        while (keys.containsKey(key));
        keys.put(key, new Key(roomId, System.currentTimeMillis() + (type == RoomRecord.KT_DAY ? 24 * 3600_000L : 300_000L)));
        String k = key;
        c.send(msg(31075, x -> {
            x.addUint64(c.userId);
            x.addUint16(command);
            x.addUint64(roomId);
            x.addByte(type);
            x.addString(k);
        }));
    }

    /** 31090 (logged on) and 31091 (not): the zipped log is kept in UPLOADS; 9999 with 0. */
    private void upload(Conn c, QObjMsg m) throws IOException
    {
        if (m.opcode == 31090 && !loggedOn(c, m))
        {
            c.send(response(c.userId, m.opcode, ServerErrors.ERR_NOT_AUTHENTICATED));
            return;
        }
        if (m.opcode == 31091)
            m.readUuid();
        m.readUint16();
        if (m.opcode == 31090)
            m.readString();
        m.readString();
        m.readByte();
        m.readByte();
        m.readString();
        m.readByte();
        byte[] zip = new byte[(int) m.readUint32()];
        m.readBytes(zip, zip.length);
        UPLOADS.mkdirs();
        Files.write(new File(UPLOADS, c.userId + "-" + System.currentTimeMillis() + ".zip").toPath(), zip);
        c.send(response(c.userId, m.opcode, 0));
    }

    // -- the room side

    /** 31186 with the entry token of a 31105, accepted once for that user and room. */
    private void enterRoomServer(Conn c, QObjMsg m)
    {
        Entry e = entries.remove(m.readString());
        m.readString();
        long roomId = m.readUint64();
        m.readUint64();
        m.readInt32();
        m.readInt32();
        m.readString();
        long user = m.readUint64();
        m.readString();
        m.readUuid();
        m.readUuid();
        m.readUint64();
        byte platform = m.readByte();
        if (e == null || e.room != roomId || e.user != user)
        {
            c.send(response(user, m.opcode, ServerErrors.ERR_NOT_AUTHENTICATED));
            return;
        }
        c.userId = user;
        c.member = new AppMember(c, e);
        c.member.platform = platform;
        rooms.get(roomId).join(c.member);
    }

    /** Datagrams of the rooms: roomId, userId, then a message whose payload the room key encrypts. */
    private void receiveDatagrams()
    {
        byte[] buf = new byte[65536];
        while (!udp.isClosed())
        {
            try
            {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                ByteBuffer in = ByteBuffer.wrap(buf, 0, p.getLength());
                long roomId = in.getLong();
                long userId = in.getLong();
                synchronized (this)
                {
                    Room room = rooms.get(roomId);
                    Room.Member member = room == null ? null : room.member(userId);
                    if (!(member instanceof AppMember) || in.remaining() < 7 || in.getInt(17) != in.remaining())
                        continue;
                    AppMember app = (AppMember) member;
                    app.udpAddress = p.getSocketAddress();
                    byte[] b = Arrays.copyOfRange(buf, 16, p.getLength());
                    ShadowCipher.crypt(app.key, NONCE, b, 7, b.length - 7);
                    QObjMsg m = read(b);
                    if (m.opcode == 15)
                        udp.send(new DatagramPacket(msg(16, x -> {}), 7, app.udpAddress));
                    else if (m.opcode != 16)
                        room.handle(app, b, m);
                }
            } catch (Exception e)
            {
                // a datagram that is no message of a room
            }
        }
    }
}
