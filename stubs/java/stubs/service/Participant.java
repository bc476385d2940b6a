/*
 * Plays another member of a room in tests, with its incoming and outgoing traffic handled
 * separately. Incoming: messages the room routes to it arrive in deliver, which parses them by
 * opcode into lists, sets and maps under the participant's own lock, and the getters hand back
 * copies. Outgoing: each action builds a message with Service.msg and passes it to its Room while
 * holding the Service lock, either through Room.handle, which stores and relays it as it would
 * from the app, or straight to everyone, to the others or to one member. Every action needs a room
 * first (Room.join sets it), else room() throws IllegalStateException. startVideo must precede
 * videoFrame, which encodes at the size given there, and sendAudio sends only whole Opus frames,
 * dropping any shorter tail.
 */
package stubs.service;

import com.hp.myroom.QObjMsg;
import com.hp.myroom.RoomClient.CONTENT_TYPE;
import com.hp.myroom.questionManager.QuestionRecord;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.Deflater;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import stubs.natives.ShadowOpusCodec;
import stubs.natives.ShadowVP8Codec;

import static stubs.service.Service.msg;

/**
 * Part of the remote service stand-in (Service): another participant of a room, the plain Java API
 * that does what other people in the room would do (Service.join brings one in). What it receives
 * is kept for reading back: chat lines, questions, hands, the people present, video as decoded
 * pictures and audio as decoded samples. Video and audio go through the same VP8 and Opus routines
 * as the app's native stand-ins.
 */
public final class Participant extends Room.Member
{
    /** A decoded video picture: ARGB pixels, row by row. */
    public static final class Picture
    {
        public final int width, height;
        public final int[] argb;

        Picture(int width, int height, int[] argb)
        {
            this.width = width;
            this.height = height;
            this.argb = argb;
        }
    }

    private final Service service;
    private final List<String> chat = new ArrayList<>();
    private final Map<UUID, QuestionRecord> questions = new LinkedHashMap<>();
    private final Set<Long> hands = new HashSet<>();
    private final Map<Long, String> people = new LinkedHashMap<>();
    private final Set<Long> streaming = new HashSet<>();
    private final List<Picture> pictures = new ArrayList<>();
    private final Map<Long, OpusDecoder> decoders = new HashMap<>();
    private short[] audio = new short[0];
    private final OpusEncoder encoder = ShadowOpusCodec.newEncoder();
    private int packetId;
    private int stream, streamWidth, streamHeight;

    Participant(Service service, long id, String name, String email, Service.Account account)
    {
        super(id, name, email, account);
        this.service = service;
    }

    public long id()
    {
        return id;
    }

    // -- what it receives

    @Override
    synchronized void deliver(byte[] b)
    {
        QObjMsg m = Service.read(b);
        switch (m.opcode)
        {
            case 200:
                m.readString();
                chat.add(m.readString());
                break;
            case 202:
                chat.clear();
                break;
            case 320:
                QuestionRecord q = new QuestionRecord();
                q.recv(m);
                questions.put(q.id, q);
                break;
            case 321:
                questions.remove(m.readUuid());
                break;
            case 324:
                questions.clear();
                break;
            case 56:
                hands.add(m.readUint64());
                break;
            case 57:
                hands.remove(m.readUint64());
                break;
            case 58:
                hands.clear();
                break;
            case 31187:
                for (int i = m.readInt32(); i > 0; i--)
                {
                    long user = m.readUint64();
                    people.put(user, m.readString());
                    m.readString();
                    m.readUint64();
                    m.readByte();
                    m.readString();
                    m.readString();
                    m.readString();
                    m.readByte();
                    int comments = m.readUint8();
                    m.readBytes(new byte[comments], comments);
                }
                break;
            case 502:
                people.remove(m.readUint64());
                break;
            case 100:
                m.readUint16();
                streaming.add(m.readUint64());
                break;
            case 101:
                m.readUint16();
                streaming.remove(m.readUint64());
                break;
            case 24:
                onFrame(m);
                break;
            case 43:
                onAudio(m);
                break;
        }
    }

    private void onFrame(QObjMsg m)
    {
        m.readUint64();
        m.readUint16();
        m.readBool();
        m.readByte();
        m.readUint16();
        m.readUint16();
        byte[] frame = new byte[m.readInt32()];
        m.readBytes(frame, frame.length);
        int[] size = new int[2];
        int[] argb = ShadowVP8Codec.decodeArgb(frame, 0, frame.length, size);
        if (argb != null)
            pictures.add(new Picture(size[0], size[1], argb));
    }

    /** 43: the sender, the codec, then packets (size, packet id, bytes) until a size of 0. */
    private void onAudio(QObjMsg m)
    {
        OpusDecoder decoder = decoders.computeIfAbsent(m.readUint64(), u -> ShadowOpusCodec.newDecoder());
        m.readByte();
        for (int size = m.readInt16(); size > 0; size = m.readInt16())
        {
            m.readUint32();
            byte[] packet = new byte[size];
            m.readBytes(packet, size);
            short[] samples = ShadowOpusCodec.decode(decoder, packet, 0, size);
            int at = audio.length;
            audio = Arrays.copyOf(audio, at + samples.length);
            System.arraycopy(samples, 0, audio, at, samples.length);
        }
    }

    public synchronized List<String> chat()
    {
        return new ArrayList<>(chat);
    }

    public synchronized List<QuestionRecord> questions()
    {
        return new ArrayList<>(questions.values());
    }

    /** The users whose hand is up. */
    public synchronized Set<Long> hands()
    {
        return new HashSet<>(hands);
    }

    /** The people present, by user id, this participant too. */
    public synchronized Map<Long, String> people()
    {
        return new LinkedHashMap<>(people);
    }

    /** The users whose video stream is on. */
    public synchronized Set<Long> streaming()
    {
        return new HashSet<>(streaming);
    }

    public synchronized List<Picture> pictures()
    {
        return new ArrayList<>(pictures);
    }

    /** All audio samples received, 16 kHz mono. */
    public synchronized short[] audio()
    {
        return audio.clone();
    }

    // -- what it does

    private Room room()
    {
        if (room == null)
            throw new IllegalStateException(name + " is in no room");
        return room;
    }

    private void toOthers(byte[] msg)
    {
        synchronized (service)
        {
            room().handle(this, msg, Service.read(msg));
        }
    }

    private void toAll(byte[] msg)
    {
        synchronized (service)
        {
            room().all(msg);
        }
    }

    public void leave()
    {
        synchronized (service)
        {
            room().leave(this);
        }
    }

    /** 200: a chat line. */
    public void say(String text)
    {
        toOthers(msg(200, x -> {
            x.addString(name);
            x.addString(text);
            x.addString("Arial");
            x.addUint64(id);
            x.addUint32(System.currentTimeMillis() / 1000);
            x.addUint8(2);
            x.addString("en");
        }));
    }

    /** 315: "is typing". */
    public void type()
    {
        toOthers(msg(315, x -> x.addString(name)));
    }

    /** 320: a question; the room sends it back to everyone. */
    public UUID ask(String text)
    {
        return question(text, Service.ZERO);
    }

    /** 320: an answer to a question. */
    public UUID answer(UUID questionId, String text)
    {
        return question(text, questionId);
    }

    private UUID question(String text, UUID parent)
    {
        UUID qid = UUID.randomUUID();
        QuestionRecord q = new QuestionRecord(name, text, id, 0, (byte) 0, "en", qid, 0, parent);
        toOthers(msg(320, q::send));
        return qid;
    }

    public void deleteQuestion(UUID questionId)
    {
        toOthers(msg(321, x -> x.addUuid(questionId)));
    }

    public void deleteAllQuestions()
    {
        toOthers(msg(324, x -> {}));
    }

    public void raiseHand()
    {
        toOthers(msg(56, x -> x.addUint64(id)));
    }

    public void lowerHand()
    {
        toOthers(msg(57, x -> x.addUint64(id)));
    }

    /** 58 to everyone: all hands down. */
    public void allHandsDown()
    {
        toAll(msg(58, x -> x.addUint64(id)));
    }

    /** Shares an image (PNG or JPEG bytes) as the current content; returns its item id. */
    public UUID shareImage(String title, byte[] image)
    {
        return share(CONTENT_TYPE.CT_IMAGE, title, image);
    }

    /** Shares a blank whiteboard page as the current content. */
    public UUID shareWhiteboard(String title)
    {
        return share(CONTENT_TYPE.CT_WHITEBOARD, title, new byte[0]);
    }

    /** Shares a notes text (HTML) as the current content. */
    public UUID shareNotes(String title, String html)
    {
        return share(CONTENT_TYPE.CT_NOTES, title, compress(html));
    }

    private UUID share(CONTENT_TYPE type, String title, byte[] bytes)
    {
        synchronized (service)
        {
            return room().share(type, title, bytes);
        }
    }

    /** 60: a new notes text (HTML), as WhiteboardViewInfo.onNotes reads it. */
    public void notes(String html)
    {
        synchronized (service)
        {
            room().notes(compress(html));
        }
    }

    /** The 4-byte big-endian size of the text, then the text deflated. */
    private static byte[] compress(String html)
    {
        byte[] text = html.getBytes(StandardCharsets.UTF_8);
        Deflater deflater = new Deflater();
        deflater.setInput(text);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ByteBuffer.allocate(4).putInt(text.length).array());
        byte[] buf = new byte[4096];
        while (!deflater.finished())
            out.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        return out.toByteArray();
    }

    /**
     * Annotates the current content (105): a type of WhiteboardViewInfo (AT_PENCIL, AT_LINE, ...),
     * an RGB colour, a text (for AT_TEXT, else null) and points as x, y pairs in thousandths of the
     * picture. Returns the annotation's id.
     */
    public UUID annotate(int type, int rgb, String text, int... xy)
    {
        synchronized (service)
        {
            // the annotation's own id is its subitem's, as the app looks it up
            UUID aid = UUID.randomUUID();
            room().addSub(aid, CONTENT_TYPE.CT_ANNOTATION.ordinal(), annotation(aid, type, rgb, text, xy));
            return aid;
        }
    }

    /** Changes an annotation (111). */
    public void changeAnnotation(UUID annotationId, int type, int rgb, String text, int... xy)
    {
        synchronized (service)
        {
            room().modifySub(annotationId, annotation(annotationId, type, rgb, text, xy));
        }
    }

    /** The drawing order of the annotations, bottom first (z-order subitem, 111). */
    public void zOrder(UUID... annotationIds)
    {
        synchronized (service)
        {
            room().zOrder(annotationIds);
        }
    }

    /** Deletes an annotation (108). */
    public void deleteAnnotation(UUID annotationId)
    {
        synchronized (service)
        {
            room().deleteSub(annotationId);
        }
    }

    /** Deletes all annotations of the current content (109). */
    public void clearAnnotations()
    {
        synchronized (service)
        {
            room().deleteSubs();
        }
    }

    /** An annotation blob as WhiteboardViewInfo.readAnnotation reads it. */
    private static byte[] annotation(UUID aid, int type, int rgb, String text, int[] xy)
    {
        return msg(0, x -> {
            x.addUuid(aid);
            x.addUint8(type);
            x.addUint8(rgb >> 16);
            x.addUint8(rgb >> 8);
            x.addUint8(rgb);
            x.addString(text);
            x.addUint16(xy.length / 2);
            for (int v : xy)
                x.addInt16((short) v);
            x.addUint64(Double.doubleToLongBits(0));
            x.addUint64(Double.doubleToLongBits(1));
            x.addUint64(Double.doubleToLongBits(1));
            x.addByte((byte) 0);
            x.addString("");
            x.addUint64(Double.doubleToLongBits(0));
            x.addString("");
            x.addString("");
            x.addString("");
        });
    }

    /** 55: the laser pointer at x, y (pixels of the shared picture); type is a LaserType ordinal. */
    public void laser(int x, int y, int type)
    {
        toAllButMe(msg(55, m -> {
            m.addUint16(0);
            m.addUint64(0);
            m.addUint64(id);
            m.addInt32(x);
            m.addInt32(y);
            m.addInt32(type);
        }));
    }

    private void toAllButMe(byte[] msg)
    {
        synchronized (service)
        {
            room().others(this, msg);
        }
    }

    /** 100: starts a video stream of the given size; returns its stream id. */
    public int startVideo(int width, int height)
    {
        stream++;
        streamWidth = width;
        streamHeight = height;
        toOthers(msg(100, x -> {
            x.addUint16(stream);
            x.addUint64(id);
            x.addUint8(0);
            x.addUint8(1);
            x.addString(name);
            x.addInt32(width);
            x.addInt32(height);
        }));
        return stream;
    }

    /** 24: one picture of the stream (ARGB, row by row), VP8-encoded. */
    public void videoFrame(int[] argb)
    {
        byte[] frame = ShadowVP8Codec.encodeArgb(argb, streamWidth, streamHeight);
        toOthers(msg(24, x -> {
            x.addUint64(id);
            x.addUint16(stream);
            x.addBool(true);
            x.addUint8(1);
            x.addUint16(streamWidth);
            x.addUint16(streamHeight);
            x.addInt32(frame.length);
            x.addBytes(frame, 0, frame.length);
        }));
    }

    /** 101: stops the video stream. */
    public void stopVideo()
    {
        endVideo(101);
    }

    /** 102: pauses the video stream, until it starts again. */
    public void pauseVideo()
    {
        endVideo(102);
    }

    private void endVideo(int opcode)
    {
        toOthers(msg(opcode, x -> {
            x.addUint16(stream);
            x.addUint64(id);
            x.addUint8(0);
        }));
    }

    /** 39: asks the owner of a video stream for a key frame. */
    public void requestKeyFrame(long ownerId, int streamId)
    {
        toOthers(msg(39, x -> {
            x.addUint16(streamId);
            x.addUint64(ownerId);
        }));
    }

    /** 43: speaks the samples (16 kHz mono), one Opus packet for each 20 ms. */
    public void sendAudio(short[] samples)
    {
        for (int at = 0; at + ShadowOpusCodec.FRAME <= samples.length; at += ShadowOpusCodec.FRAME)
        {
            byte[] packet = ShadowOpusCodec.encode(encoder, Arrays.copyOfRange(samples, at, at + ShadowOpusCodec.FRAME));
            int pid = ++packetId;
            toOthers(msg(43, x -> {
                x.addUint64(id);
                x.addByte((byte) 7);
                x.addInt16((short) packet.length);
                x.addUint32(pid);
                x.addBytes(packet, 0, packet.length);
                x.addInt16((short) 0);
            }));
        }
    }

    /** 130: ejects a user from the room. */
    public void eject(long userId)
    {
        synchronized (service)
        {
            Room.Member m = room().member(userId);
            if (m != null)
                m.deliver(msg(130, x -> {
                    x.addUint64(userId);
                    x.addUint64(id);
                }));
        }
    }

    /** 131: ejects everyone else. */
    public void ejectAll()
    {
        toAllButMe(msg(131, x -> x.addUint64(id)));
    }

    /** 31175: moves a user into another room, which then lets him in (31173). */
    public void move(long userId, long roomId)
    {
        synchronized (service)
        {
            Room target = service.rooms.get(roomId);
            Room.Member m = room().member(userId);
            if (m == null || target == null)
                return;
            service.grant(userId, roomId);
            m.deliver(msg(31175, x -> {
                x.addUuid(Service.ZERO);
                x.addUint64(userId);
                x.addUint16(0);
                x.addUint64(id);
                x.addString(name);
                x.addUint64(room.id);
                x.addUint64(roomId);
                x.addString(target.name);
                x.addByte(target.access(userId));
            }));
        }
    }

    /** 3333: invites a logged-on user into this participant's room. */
    public void invite(long userId)
    {
        service.invite(userId, room().id, id);
    }

    /** 31107: renames the room. */
    public void renameRoom(String roomName)
    {
        synchronized (service)
        {
            room().name = roomName;
            room.all(msg(31107, x -> x.addString(roomName)));
        }
    }

    /** 31109: names the room's event. */
    public void eventName(String eventName)
    {
        toAll(msg(31109, x -> {
            x.addUint64(room().id);
            x.addUint64(id);
            x.addString(eventName);
        }));
    }

    /** 202: clears the room's chat history. */
    public void clearChat()
    {
        synchronized (service)
        {
            room().clearChat();
        }
    }
}
