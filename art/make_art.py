#!/usr/bin/env python3
"""Writes the app's placeholder art: one plain solid shape per drawable, as small PNG files.

Run from anywhere: python3 art/make_art.py. Needs only the standard library.
"""
import colorsys
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'res')
CLEAR = (0, 0, 0, 0)


def png(name, w, h, color, window=None, folder='drawable-nodpi'):
    """A w x h rectangle of color (r, g, b, a); window (x, y, w, h) stays transparent."""
    raw = bytearray()
    full = bytes(color) * w
    for y in range(h):
        raw.append(0)
        if window and window[1] <= y < window[1] + window[3]:
            x0, x1 = window[0], min(w, window[0] + window[2])
            raw += bytes(color) * x0 + bytes(CLEAR) * (x1 - x0) + bytes(color) * (w - x1)
        else:
            raw += full

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

    os.makedirs(os.path.join(RES, folder), exist_ok=True)
    with open(os.path.join(RES, folder, name + '.png'), 'wb') as out:
        out.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                  + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


def hue(i, n, alpha=255):
    r, g, b = colorsys.hsv_to_rgb(i / n, 0.8, 0.9)
    return int(r * 255), int(g * 255), int(b * 255), alpha


# Launcher icon: an orange square.
png('ic_launcher', 96, 96, (255, 111, 0, 255), folder='mipmap-nodpi')

# Frames (FrameTable): a mask gives only a size (MASK_W x MASK_H); its frame is a solid
# rectangle with a transparent window of the mask's size at the frame's FrameTable offset
# (at least a 40-pixel border right and below).
MASK_W, MASK_H = 400, 500
FRAME_OFFSETS = [(87, 194), (234, 39), (188, 40), (7, 83), (26, 11), (323, 51), (56, 71), (82, 14),
                 (32, 21), (58, 85), (122, 5), (137, 32), (147, 17), (29, 28), (20, 9), (16, 23),
                 (13, 5), (75, 33), (31, 27), (78, 13), (1, 1), (295, 155), (41, 33), (35, 9),
                 (192, 116), (64, 30), (0, 0), (40, 52), (36, 75), (68, 72)]
for i, (x, y) in enumerate(FRAME_OFFSETS, 1):
    png('frame_halloween_photo_editor_mask_%02d' % i, MASK_W, MASK_H, (255, 255, 255, 255))
    png('frame_halloween_photo_editor_%02d' % i, x + MASK_W + max(x, 40), y + MASK_H + max(y, 40), hue(i, 30),
        (x, y, MASK_W, MASK_H))
png('no_pattern_frame', 96, 96, (158, 158, 158, 255))

# Effects screen (EffectConfig): one icon per filter (index 0 is no_pattern_frame); borders are a
# solid frame with a clear middle; lights and textures are see-through solid layers that tint.
for i in range(1, 40):
    png('effect_filter_%02d' % i, 48, 48, hue(i, 39))
for i in range(1, 5):
    png('effect_border_%d' % i, 120, 90, hue(i, 4), (12, 12, 96, 66))
    png('effect_light_%d' % i, 60, 60, hue(i + 0.5, 4, 110))
    png('effect_texture_%d' % i, 60, 60, hue(i + 0.25, 4, 160))

# Stickers (StickerManager.STICKER_IDS): solid rectangles of different sizes, one hue each.
STICKER_SIZES = [(100, 100), (120, 80), (80, 120), (90, 90), (130, 100), (100, 130)]
for i, (w, h) in enumerate(STICKER_SIZES):
    png('sticker_%02d' % (i + 1), w, h, hue(i, len(STICKER_SIZES)))

# Frame editor footer tabs (FrameActivity.selectTab): a pink icon when idle, a white one when
# selected; each tab its own shape.
PINK, WHITE = (240, 98, 146, 255), (255, 255, 255, 255)
for name, window in [('ic_frame_pic', (10, 10, 28, 28)), ('square_tools', None),
                     ('collage_border', (4, 4, 40, 40)), ('collage_blur', (0, 16, 48, 16))]:
    png(name + '_pink', 48, 48, PINK, window)
    png(name if name != 'ic_frame_pic' else name + '_white', 48, 48, WHITE, window)

# Cut screen: back (grey) and save (green) buttons; the two tabs' icons, pale when not
# selected and strong when selected; mode buttons (grey, orange when selected); undo (blue) and
# redo (purple), pale grey when disabled; the remove and scale marks handed to the cut view.
png('ic_cut_back', 48, 48, (97, 97, 97, 255))
png('ic_cut_save', 48, 48, (46, 160, 67, 255))
png('tab_cut_normal', 32, 32, (255, 204, 188, 255))
png('tab_cut_selected', 32, 32, (230, 74, 25, 255))
png('tab_edge_normal', 32, 32, (187, 222, 251, 255))
png('tab_edge_selected', 32, 32, (25, 118, 210, 255))
png('ic_cut_mode_normal', 40, 40, (158, 158, 158, 255))
png('ic_cut_mode_selected', 40, 40, (255, 152, 0, 255))
png('ic_cut_undo', 40, 40, (33, 150, 243, 255))
png('ic_cut_redo', 40, 40, (156, 39, 176, 255))
png('ic_cut_disabled', 40, 40, (224, 224, 224, 255))
png('remove_text', 32, 32, (211, 47, 47, 255))
png('scale_text', 32, 32, (48, 63, 159, 255))
