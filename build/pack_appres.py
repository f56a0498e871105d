#!/usr/bin/env python3
"""Packs R.raw.appres, the app's resource pack, from a plain folder of entries.

Layout read by AppMain.initAppData and RawResourceReader: int32 LE entry count, then per entry
name[32] (the folder), path[32] (the file name), size and offset as int32 LE, then the data.
src/<folder>/<file> becomes the entry "<folder>/<file>"; an entry that is a folder is stored as a
zip of its files (facy_videos/facydat.vid). detect_model/*.xml come from Debian's opencv-data.
"""
import io, os, struct, sys, zipfile

CASCADES = "/usr/share/opencv4/haarcascades"
MODELS = {"frontalface.xml": "haarcascade_frontalface_default.xml",
          "left_eye.xml": "haarcascade_lefteye_2splits.xml",
          "right_eye.xml": "haarcascade_righteye_2splits.xml"}


def zipped(folder):
    out = io.BytesIO()
    with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as z:
        for name in sorted(os.listdir(folder)):
            info = zipfile.ZipInfo(name, (1980, 1, 1, 0, 0, 0))
            with open(os.path.join(folder, name), "rb") as f:
                z.writestr(info, f.read(), zipfile.ZIP_DEFLATED)
    return out.getvalue()


def main(src, dst):
    entries = []
    for folder in sorted(os.listdir(src)):
        for name in sorted(os.listdir(os.path.join(src, folder))):
            path = os.path.join(src, folder, name)
            if os.path.isdir(path):
                data = zipped(path)
            else:
                with open(path, "rb") as f:
                    data = f.read()
            entries.append((folder, name, data))
    for name, cascade in MODELS.items():
        path = os.path.join(CASCADES, cascade)
        if os.path.exists(path):
            with open(path, "rb") as f:
                entries.append(("detect_model", name, f.read()))
    offset = 4 + 72 * len(entries)
    header = [struct.pack("<i", len(entries))]
    for folder, name, data in entries:
        if len(folder.encode()) > 32 or len(name.encode()) > 32:
            sys.exit("entry name over 32 bytes: %s/%s" % (folder, name))
        header.append(struct.pack("<32s32sii", folder.encode(), name.encode(), len(data), offset))
        offset += len(data)
    os.makedirs(os.path.dirname(dst), exist_ok=True)
    with open(dst, "wb") as f:
        f.write(b"".join(header))
        for _, _, data in entries:
            f.write(data)


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
