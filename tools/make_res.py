#!/usr/bin/env python3
"""Writes the placeholder resource packs to src/main/resources/res/ (see README, Resources).

Every pack is a container: int32 count, int32 offset[count] counted from the end of the table,
then the entries; numbers little-endian, text UTF-16LE. Art is blank, sound is silent, and the
dialogs, events and sprite sheets hold the least that lets every step of the game run.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def png(w, h, rgb):
    """A blank (one colour) RGB PNG."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def paletted(data):
    """GameMIDlet.loadImage's entry: no extra byte, no palette blocks, then the PNG."""
    return struct.pack('<bbi', 0, 0, len(data)) + data


def pack(name, entries, end=False, offsets=None):
    """end adds the closing offset that GameMIDlet.readResourceBytes takes a length from."""
    if offsets is None:
        offsets, at = [], 0
        for e in entries:
            offsets.append(at)
            at += len(e)
        if end:
            offsets.append(at)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(struct.pack('<i', len(offsets)) + struct.pack('<%di' % len(offsets), *offsets) + b''.join(entries))


def text(s):
    return s.encode('utf-16-le')


def page(lines_per_page, x, y, gap, body):
    data = text(body)
    return struct.pack('<hBBBBh', 0, lines_per_page, x, y, gap, len(data)) + data


def line(body, action=None, jump=None, target=None):
    """A dialog line: unused byte, text, then flags 0..7 (action, jump, target, ...), each followed
    by its one-byte payload when set."""
    data = text(body)
    out = struct.pack('<bh', 0, len(data)) + data
    for value in (action, jump, target, None, None, None, None, None):
        out += b'\0' if value is None else bytes([1, value])
    return out


def dialog(i, *actions):
    """One line per action, numbered with the dialog id."""
    return bytes([len(actions)]) + b''.join(line('%d.%d' % (i, n), action=a) for n, a in enumerate(actions))


def event(ids, locations=None):
    """An event table row: a skipped byte, then 14 (flag, payload) fields; 5 is places, 13 the ids."""
    fields = [b'\0'] * 14
    if locations:
        fields[5] = b'\1' + bytes((list(locations) * 3)[:3])
    fields[13] = b'\1' + bytes((list(ids) + [0xFF] * 6)[:6])
    return b'\0' + b''.join(fields)


def table(*events):
    return bytes([len(events)]) + b''.join(events)


def frames(count, w, h):
    return struct.pack('<h', count) + struct.pack('<hhhh', 0, 0, w, h) * count


def sheet(groups):
    """One frame of one part (frame 0 of bank 10); every group shows that frame."""
    return (struct.pack('<bbhhbbb', 0, 10, 1, 1, 0, 0, 0) + struct.pack('<h', groups)
            + struct.pack('<hb', 1, 0) * groups + struct.pack('<hhhh', 0, 0, 0, 0))


def main():
    os.makedirs(OUT, exist_ok=True)
    white, grey = (255, 255, 255), (160, 160, 160)
    pack('logo.bin', [png(240, 320, white), png(100, 40, white), png(100, 40, white),
                      png(240, 320, white), png(200, 100, white), png(200, 60, white)], end=True)
    pack('text.bin', [page(2, 20, 30, 20, '帮助 1\r\n帮助 2\r\n帮助 3'), page(1, 20, 30, 20, '关于')], end=True)
    midi = (b'MThd' + struct.pack('>ihhh', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>i', 5) + b'\x83\x60\xff\x2f\x00')
    pack('sound.bin', [midi], offsets=[0, 0, 0])
    pack('a.bin', [sheet(15), sheet(1), sheet(1), sheet(1), sheet(1), sheet(12)])
    banks = {6: frames(26, 8, 8), 7: frames(4, 8, 8), 8: frames(25, 8, 8), 9: frames(15, 8, 8), 10: frames(1, 8, 8)}
    sprite = []
    for bank in range(11):
        sprite += [banks[bank], paletted(png(8, 8, grey))] if bank in banks else [b'', b'']
    pack('sprite.bin', sprite)
    pack('event.bin', [
        table(event([161], [4, 15, 16]), event([162], [4, 15, 16]), event([165], [16]),
              event([169], [7]), event([182], [9])),
        table(event([1])),
        table(event([2]))])
    for t in range(6):
        entries = []
        for kind in range(t * 3, t * 3 + 3):
            image = png(300, 320, white) if kind == 17 else png(176, 100, white)
            entries.append(paletted(image) if kind in (3, 7, 8, 17) else image)
        pack('bkPng_%d.bin' % (t + 1), entries, end=True)
    # Dialogs by id: the actions of their lines (0 on, 1 action menu, 5 map, 11 shop, 12 intro,
    # 19 date, 20 end of date); 203, 204, 207 first enter the bedroom (target 15).
    dialogs = {0: dialog(0, 5), 1: dialog(1, 20), 99: dialog(99, 12),
               2: bytes([3]) + line('2.0', action=6, jump=2) + line('2.1', action=40) + line('2.2', action=38, jump=1),
               190: dialog(190, 11, 5)}
    for i in (168, 171, 83, 194, 167, 170, 191, 192, 164, 216, 217, 163, 218, 219, 166, 161, 162, 165,
              *range(208, 216)):
        dialogs[i] = dialog(i, 1)
    for i in (169, 182):
        dialogs[i] = dialog(i, 5)
    for i in (193, 205, 206):
        dialogs[i] = dialog(i, 19)
    for i in (203, 204, 207):
        dialogs[i] = bytes([1]) + line('%d.0' % i, action=1, target=15)
    for f in sorted({i // 10 for i in dialogs}):
        pack('dialog_%d.bin' % (f + 1), [dialogs.get(f * 10 + e, b'') for e in range(10)])


if __name__ == '__main__':
    main()
