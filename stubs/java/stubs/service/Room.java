/*
 * Keeps one room's state and fans messages out. handle takes what a member sends; it stores chat
 * lines and questions as the raw message bytes so that join can replay them to a newcomer. It then
 * forwards the message to the others or to everyone, or, for a key-frame request, only to the
 * stream's owner. The content store links each item to its data record by dataId and to its
 * subitems by their item field. Every shared item gets one z-order subitem whose order list tracks
 * its annotations, and addSub, zOrder, deleteSub and deleteSubs rewrite that blob as they go.
 * Participant calls all of this while holding the Service lock, since Room itself never locks.
 */
package stubs.service;

import com.hp.myroom.QObjMsg;
import com.hp.myroom.RoomClient.CONTENT_TYPE;
import com.hp.myroom.RoomRecord;
import com.hp.myroom.questionManager.QuestionRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static stubs.service.Service.ZERO;
import static stubs.service.Service.msg;

/**
 * Part of the remote service stand-in (Service): one room of the room server with its people, chat
 * history, questions and content store (items, subitems, data); it relays room traffic between the
 * app and the participants present (Participant).
 */
final class Room
{
    /** Someone present in the room: the app (Service.AppMember) or a Participant. */
    abstract static class Member
    {
        final long id;
        final String name, email;
        final Service.Account account;
        byte role = RoomRecord.RAtemp;
        byte platform;
        Room room;

        Member(long id, String name, String email, Service.Account account)
        {
            this.id = id;
            this.name = name;
            this.email = email;
            this.account = account;
        }

        abstract void deliver(byte[] msg);

        void deliverAudio(byte[] msg)
        {
            deliver(msg);
        }
    }

    private static final class Item
    {
        final UUID id = UUID.randomUUID(), dataId = UUID.randomUUID();
        String name;
        int type, size;
    }

    private static final class Sub
    {
        UUID id = UUID.randomUUID();
        UUID item;
        int type;
        byte[] blob;
        /** Of a z-order subitem: its item's annotations, bottom first. */
        List<UUID> order;
    }

    private static final class Data
    {
        int type;
        byte[] bytes;
    }

    final Service service;
    final long id;
    String name;
    final long owner;
    final int most;
    final boolean quickKeys;
    final Map<Long, Byte> access = new HashMap<>();
    final List<Member> present = new ArrayList<>();
    private final List<byte[]> chat = new ArrayList<>();
    private final Map<UUID, byte[]> questions = new LinkedHashMap<>();
    private final Map<UUID, Item> items = new HashMap<>();
    private final Map<UUID, Sub> subs = new LinkedHashMap<>();
    private final Map<UUID, Data> data = new HashMap<>();
    private UUID current = ZERO;

    Room(Service service, long id, String name, long owner, int most, boolean quickKeys)
    {
        this.service = service;
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.most = most;
        this.quickKeys = quickKeys;
    }

    /** The user's access status: owned, a member's status, or temporary. */
    byte access(long userId)
    {
        if (userId == owner)
            return RoomRecord.RAowned;
        return access.getOrDefault(userId, RoomRecord.RAtemp);
    }

    Member member(long userId)
    {
        for (Member m : present)
            if (m.id == userId)
                return m;
        return null;
    }

    /** The permission bytes (the quick-key bit as RoomRecord reads it) and the owner-name setting. */
    void addPermissionsAndSettings(QObjMsg x) throws IOException
    {
        x.addByte((byte) 1);
        x.addByte((byte) (quickKeys ? 1 : 0));
        x.addByte((byte) 1);
        x.addUint32(6001);
        x.addByte((byte) 2);
        x.addString(service.accounts.get(owner).name);
    }

    void all(byte[] msg)
    {
        others(null, msg);
    }

    void others(Member from, byte[] msg)
    {
        for (Member m : new ArrayList<>(present))
            if (m != from)
                m.deliver(msg);
    }

    /** 300 to the newcomer, 31187 to all, then the chat history, the questions, the current content. */
    void join(Member m)
    {
        m.room = this;
        m.deliver(msg(300, x -> {
            x.addUint64(m.id);
            x.addString(name);
            x.addUint16(service.udp.getLocalPort());
            x.addUuid(UUID.randomUUID());
        }));
        present.add(m);
        m.deliver(people(present));
        others(m, people(List.of(m)));
        m.deliver(records(201, chat));
        m.deliver(records(322, questions.values()));
        if (!current.equals(ZERO))
            m.deliver(msg(701, x -> x.addUuid(current)));
    }

    void leave(Member m)
    {
        if (present.remove(m))
            all(msg(502, x -> x.addUint64(m.id)));
        m.room = null;
    }

    private static byte[] people(List<Member> list)
    {
        return msg(31187, x -> {
            x.addInt32(list.size());
            for (Member m : list)
            {
                x.addUint64(m.id);
                x.addString(m.name);
                x.addString(m.email);
                x.addUint64(m.account != null ? m.account.pictureTime : 0);
                x.addByte(m.platform);
                x.addString("");
                x.addString("");
                x.addString("");
                x.addByte(m.role);
                x.addUint8(0);
            }
        });
    }

    /** 201 or 322: a count, then each record (a whole message) with its size. */
    private static byte[] records(int opcode, Collection<byte[]> list)
    {
        return msg(opcode, x -> {
            x.addInt32(list.size());
            for (byte[] r : list)
            {
                x.addInt32(r.length);
                x.addBytes(r, 0, r.length);
            }
        });
    }

    /** What a member sends: kept where the room keeps it, and relayed. */
    void handle(Member from, byte[] b, QObjMsg m)
    {
        switch (m.opcode)
        {
            case 200: // chat line
                chat.add(b);
                others(from, b);
                break;
            case 315: // typing
            case 56: // hand up
            case 57: // hand down
            case 100: // video start
            case 101: // video stop
            case 102: // video pause
            case 24: // video frame
                others(from, b);
                break;
            case 43: // audio
                for (Member o : new ArrayList<>(present))
                    if (o != from)
                        o.deliverAudio(b);
                break;
            case 39: // key-frame request, to the stream's owner
                m.readUint16();
                Member owner = member(m.readUint64());
                if (owner != null)
                    owner.deliver(b);
                break;
            case 320: // question or answer
                QuestionRecord q = new QuestionRecord();
                q.recv(m);
                questions.put(q.id, b);
                all(b);
                break;
            case 321:
                questions.remove(m.readUuid());
                all(b);
                break;
            case 324:
                questions.clear();
                all(b);
                break;
            case 700:
                content(from, m);
                break;
            case 31136: // room exit
                leave(from);
                break;
        }
    }

    private static byte[] content(int code, Service.Fields fields)
    {
        return msg(700, x -> {
            x.addUint16(code);
            fields.add(x);
        });
    }

    /** 700 requests of the content store: 51 room tree, 52 item (101), 53 subitems (102), 54 data (103). */
    private void content(Member from, QObjMsg m)
    {
        int code = m.readUint16();
        UUID id = m.readUuid();
        if (code == 51)
            for (Item i : items.values())
                from.deliver(content(101, x -> addItem(x, i)));
        else if (code == 52 && items.containsKey(id))
            from.deliver(content(101, x -> addItem(x, items.get(id))));
        else if (code == 53)
        {
            List<Sub> list = subsOf(id);
            from.deliver(content(102, x -> {
                x.addUuid(id);
                x.addInt32(list.size());
                for (Sub s : list)
                    addSub(x, s);
            }));
        } else if (code == 54 && data.containsKey(id))
        {
            Data d = data.get(id);
            from.deliver(content(103, x -> {
                x.addUuid(id);
                x.addUint16(d.type);
                x.addInt32(d.bytes.length);
                x.addBytes(d.bytes, 0, d.bytes.length);
            }));
        }
    }

    private void addItem(QObjMsg x, Item i) throws IOException
    {
        x.addUuid(i.id);
        x.addUint64(id);
        x.addUuid(ZERO);
        x.addUuid(i.dataId);
        x.addUint16(0);
        x.addString(i.name);
        x.addUint16(i.type);
        x.addUint32(i.size);
    }

    private void addSub(QObjMsg x, Sub s) throws IOException
    {
        x.addUuid(s.id);
        x.addUuid(s.item);
        x.addUint64(id);
        x.addUint16(s.type);
        x.addInt32(s.blob.length);
        x.addBytes(s.blob, 0, s.blob.length);
        x.addUuid(ZERO);
    }

    private List<Sub> subsOf(UUID item)
    {
        List<Sub> list = new ArrayList<>();
        for (Sub s : subs.values())
            if (s.item.equals(item))
                list.add(s);
        return list;
    }

    // -- changes of the content store, made by participants

    /** A new item with its data and an empty z-order, made the current content of everyone (701). */
    UUID share(CONTENT_TYPE type, String name, byte[] bytes)
    {
        Item i = new Item();
        i.type = type.ordinal();
        i.name = name;
        i.size = bytes.length;
        Data d = new Data();
        d.type = i.type;
        d.bytes = bytes;
        data.put(i.dataId, d);
        items.put(i.id, i);
        Sub z = new Sub();
        z.item = i.id;
        z.type = CONTENT_TYPE.CT_ZORDER.ordinal();
        z.order = new ArrayList<>();
        z.blob = orderBlob(z.order);
        subs.put(z.id, z);
        current = i.id;
        all(msg(701, x -> x.addUuid(i.id)));
        return i.id;
    }

    /** 105: an annotation added to the current item, on top: the item's z-order (111) names it last first. */
    void addSub(UUID id, int type, byte[] blob)
    {
        Sub z = drawingOrder(current);
        z.order.add(id);
        modifySub(z.id, orderBlob(z.order));
        Sub s = new Sub();
        s.id = id;
        s.item = current;
        s.type = type;
        s.blob = blob;
        subs.put(s.id, s);
        all(content(105, x -> addSub(x, s)));
    }

    /** 111: a subitem changed. */
    void modifySub(UUID id, byte[] blob)
    {
        Sub s = subs.get(id);
        s.blob = blob;
        all(content(111, x -> addSub(x, s)));
    }

    private Sub drawingOrder(UUID item)
    {
        for (Sub s : subsOf(item))
            if (s.type == CONTENT_TYPE.CT_ZORDER.ordinal())
                return s;
        return null;
    }

    private static byte[] orderBlob(List<UUID> order)
    {
        return msg(0, x -> {
            x.addInt32(order.size());
            for (UUID id : order)
                x.addUuid(id);
        });
    }

    /** 111 for the current item's z-order subitem: the annotations' drawing order. */
    void zOrder(UUID... ids)
    {
        Sub z = drawingOrder(current);
        z.order = new ArrayList<>(List.of(ids));
        modifySub(z.id, orderBlob(z.order));
    }

    /** 108: a subitem deleted. */
    void deleteSub(UUID id)
    {
        Sub z = drawingOrder(subs.remove(id).item);
        z.order.remove(id);
        z.blob = orderBlob(z.order);
        all(content(108, x -> x.addUuid(id)));
    }

    /** 109: all annotations of the current item deleted. */
    void deleteSubs()
    {
        List<Sub> list = new ArrayList<>();
        for (Sub s : subsOf(current))
            if (s.type != CONTENT_TYPE.CT_ZORDER.ordinal())
                list.add(s);
        for (Sub s : list)
            subs.remove(s.id);
        Sub z = drawingOrder(current);
        z.order.clear();
        z.blob = orderBlob(z.order);
        UUID item = current;
        all(content(109, x -> {
            x.addUuid(item);
            x.addInt32(list.size());
            for (Sub s : list)
            {
                x.addUuid(s.id);
                x.addUuid(ZERO);
            }
        }));
    }

    /** 60: a notes text; it replaces the current item's data when that is notes. */
    void notes(byte[] compressed)
    {
        Item i = items.get(current);
        UUID dataId = UUID.randomUUID();
        if (i != null && i.type == CONTENT_TYPE.CT_NOTES.ordinal())
        {
            dataId = i.dataId;
            data.get(dataId).bytes = compressed;
            i.size = compressed.length;
        }
        UUID d = dataId;
        all(msg(60, x -> {
            x.addUuid(d);
            x.addInt32(0);
            x.addInt32(compressed.length);
            x.addBytes(compressed, 0, compressed.length);
        }));
    }

    void clearChat()
    {
        chat.clear();
        all(msg(202, x -> {}));
    }
}
