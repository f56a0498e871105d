// libBestieCam: the project's native image engine behind com.prinotra.android.BestieCam.NativeFunc.
// The photo lives in four W x H layers of 0xAARRGGBB ints: 0 original, 1 committed, 2 working
// result of the current edit, 3 the GPU-filtered image to merge. On little-endian hosts a layer is
// also a BGRA image, which is how OpenCV sees it. One mutex guards all state.
#include <jni.h>
#include <pthread.h>
#include <algorithm>
#include <cmath>
#include <cstdint>
#include <string>
#include <vector>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>

namespace {

typedef std::vector<uint32_t> Layer;

pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
std::string modelDir, loadedDir;
cv::CascadeClassifier faceModel, leftEyeModel, rightEyeModel;
int W = 0, H = 0, editMode = -1;
Layer L[4], E;                 // the layers and the effect image of the edit session
bool effectReady = false;
std::vector<uint8_t> skinMask; // skin weights of the last auto retouch
std::vector<cv::Rect> faces;   // faces of the last detection, largest first

enum Effect { BLUR = 1, GREY = 2, WHITEN = 3 };

struct Guard {
    Guard() { pthread_mutex_lock(&lock); }
    ~Guard() { pthread_mutex_unlock(&lock); }
};

cv::Mat image(Layer &l) { return cv::Mat(H, W, CV_8UC4, l.data()); }

// a -> b by t (0..255), per colour channel; alpha stays opaque.
inline uint32_t mix(uint32_t a, uint32_t b, int t) {
    uint32_t out = 0xFF000000u;
    for (int s = 0; s < 24; s += 8) {
        int ca = (a >> s) & 0xFF, cb = (b >> s) & 0xFF;
        out |= (uint32_t)((ca * (255 - t) + cb * t + 127) / 255) << s;
    }
    return out;
}

void blend(const Layer &a, const Layer &b, Layer &dst, int t) {
    for (size_t i = 0; i < dst.size(); i++) dst[i] = mix(a[i], b[i], t);
}

// Gaussian blur whose radius grows with the strength (0..100) and the picture's size.
void blur(Layer &src, Layer &dst, int strength) {
    double sigma = 1 + strength * std::min(W, H) / 2000.0;
    cv::Mat out = image(dst);
    cv::GaussianBlur(image(src), out, cv::Size(), sigma);
}

// Brightening log curve: v' = 255 log(1 + (b - 1) v / 255) / log b, b growing with strength.
void whiten(Layer &src, Layer &dst, int strength) {
    double b = 1 + strength * 0.04;
    cv::Mat lut(1, 256, CV_8U);
    for (int v = 0; v < 256; v++)
        lut.at<uint8_t>(v) = cv::saturate_cast<uint8_t>(255 * std::log1p((b - 1) * v / 255) / std::log(b));
    cv::Mat out = image(dst);
    cv::LUT(image(src), lut, out);
}

// Desaturation by strength (100 = fully grey).
void grey(const Layer &src, Layer &dst, int strength) {
    int t = std::min(std::max(strength, 0), 100) * 255 / 100;
    for (size_t i = 0; i < src.size(); i++) {
        uint32_t p = src[i];
        uint32_t y = (299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000;
        dst[i] = mix(p, 0xFF000000u | y << 16 | y << 8 | y, t);
    }
}

// Soft skin-tone weights (YCrCb box Cr 133..173, Cb 77..127) of a layer.
std::vector<uint8_t> skinWeights(Layer &src) {
    cv::Mat bgr, ycc, mask;
    cv::cvtColor(image(src), bgr, cv::COLOR_BGRA2BGR);
    cv::cvtColor(bgr, ycc, cv::COLOR_BGR2YCrCb);
    cv::inRange(ycc, cv::Scalar(0, 133, 77), cv::Scalar(255, 173, 127), mask);
    cv::GaussianBlur(mask, mask, cv::Size(), 2 + std::min(W, H) / 200.0);
    return std::vector<uint8_t>(mask.datastart, mask.dataend);
}

// Skin smoothing (mode 0: edge-preserving bilateral blur on skin tones) or whitening (mode 1).
// Smoothing hands the skin weights it used to *weights when asked.
void beautySkin(Layer &src, Layer &dst, int mode, int strength, std::vector<uint8_t> *weights = nullptr) {
    strength = std::min(std::max(strength, 0), 100);
    if (mode == 1) {
        whiten(src, dst, strength);
        return;
    }
    cv::Mat bgr, smooth;
    cv::cvtColor(image(src), bgr, cv::COLOR_BGRA2BGR);
    double space = std::max(3.0, std::min(W, H) / 150.0);
    cv::bilateralFilter(bgr, smooth, std::min(15, 2 * (int)(space * 1.5) + 1), 20 + strength * 0.6, space);
    std::vector<uint8_t> skin = skinWeights(src);
    for (size_t i = 0; i < src.size(); i++) {
        const uint8_t *s = smooth.ptr<uint8_t>() + 3 * i;
        uint32_t p = 0xFF000000u | s[2] << 16 | s[1] << 8 | s[0];
        dst[i] = mix(src[i], p, skin[i] * strength / 100);
    }
    if (weights) weights->swap(skin);
}

// The session's effect image E from layer 1.
void makeEffect(int kind, int strength) {
    E.resize(L[1].size());
    if (kind == GREY) grey(L[1], E, strength);
    else if (kind == WHITEN) whiten(L[1], E, strength);
    else blur(L[1], E, strength);
    effectReady = true;
}

uint32_t sample(const Layer &src, float x, float y) {
    x = std::min(std::max(x, 0.f), W - 1.f);
    y = std::min(std::max(y, 0.f), H - 1.f);
    int x0 = (int)x, y0 = (int)y, x1 = std::min(x0 + 1, W - 1), y1 = std::min(y0 + 1, H - 1);
    int fx = (int)((x - x0) * 255), fy = (int)((y - y0) * 255);
    return mix(mix(src[y0 * W + x0], src[y0 * W + x1], fx), mix(src[y1 * W + x0], src[y1 * W + x1], fx), fy);
}

// Local push warp (Gustafsson's inverse mapping): content at c moves toward t within radius r.
void pushWarp(const Layer &src, Layer &dst, float cx, float cy, float tx, float ty, float r) {
    dst = src;
    float dx = tx - cx, dy = ty - cy, move = dx * dx + dy * dy, r2 = r * r;
    if (move == 0) return;
    for (int y = std::max(0, (int)(cy - r)); y <= std::min(H - 1, (int)(cy + r)); y++)
        for (int x = std::max(0, (int)(cx - r)); x <= std::min(W - 1, (int)(cx + r)); x++) {
            float d2 = (x - cx) * (x - cx) + (y - cy) * (y - cy);
            if (d2 >= r2) continue;
            float k = (r2 - d2) / (r2 - d2 + move);
            dst[y * W + x] = sample(src, x - k * k * dx, y - k * k * dy);
        }
}

bool loadModels() {
    if (modelDir.empty()) return false;
    if (loadedDir == modelDir && !faceModel.empty()) return true;
    if (!faceModel.load(modelDir + "/frontalface.xml")) return false;
    leftEyeModel.load(modelDir + "/left_eye.xml");
    rightEyeModel.load(modelDir + "/right_eye.xml");
    loadedDir = modelDir;
    return true;
}

// Faces in layer 0; a face must show an eye in its upper half when the eye models are there.
void detectFaces() {
    faces.clear();
    cv::Mat grey;
    cv::cvtColor(image(L[0]), grey, cv::COLOR_BGRA2GRAY);
    cv::equalizeHist(grey, grey);
    int side = std::max(24, std::min(W, H) / 12);
    std::vector<cv::Rect> found;
    faceModel.detectMultiScale(grey, found, 1.1, 5, 0, cv::Size(side, side));
    for (const cv::Rect &r : found) {
        cv::Mat upper = grey(cv::Rect(r.x, r.y, r.width, r.height / 2));
        cv::Size eye(r.width / 8, r.width / 8);
        bool eyes = leftEyeModel.empty() && rightEyeModel.empty();
        for (cv::CascadeClassifier *m : {&leftEyeModel, &rightEyeModel}) {
            std::vector<cv::Rect> hits;
            if (!eyes && !m->empty()) m->detectMultiScale(upper, hits, 1.1, 3, 0, eye);
            eyes = eyes || !hits.empty();
        }
        if (eyes) faces.push_back(r);
    }
    std::sort(faces.begin(), faces.end(), [](const cv::Rect &a, const cv::Rect &b) { return a.area() > b.area(); });
}

struct Bytes {  // an ALPHA_8 mask from Java, read only
    JNIEnv *env; jbyteArray array; jbyte *data; jsize length;
    Bytes(JNIEnv *e, jbyteArray a) : env(e), array(a), data(a ? e->GetByteArrayElements(a, nullptr) : nullptr),
        length(a ? e->GetArrayLength(a) : 0) {}
    ~Bytes() { if (data) env->ReleaseByteArrayElements(array, data, JNI_ABORT); }
    int operator[](size_t i) const { return (uint8_t)data[i]; }
};

}  // namespace

#define JNI_FN(name) Java_com_prinotra_android_BestieCam_NativeFunc_##name

extern "C" {

JNIEXPORT jint JNICALL JNI_FN(init)(JNIEnv *, jclass, jint w, jint h) {
    Guard guard;
    if (w <= 0 || h <= 0) return -1;
    W = w;
    H = h;
    for (Layer &l : L) l.assign((size_t)w * h, 0xFF000000u);
    E.clear();
    skinMask.clear();
    faces.clear();
    effectReady = false;
    return 0;
}

// Called as (layer, row, data): the row of the layer; a layer-0 row also seeds layers 1 and 2.
JNIEXPORT void JNICALL JNI_FN(setRowPixels)(JNIEnv *env, jclass, jint layer, jint y, jintArray data) {
    Guard guard;
    if (layer < 0 || layer > 3 || y < 0 || y >= H || data == nullptr) return;
    jsize n = std::min<jsize>(W, env->GetArrayLength(data));
    uint32_t *row = &L[layer][(size_t)y * W];
    env->GetIntArrayRegion(data, 0, n, (jint *)row);
    if (layer == 0)
        for (int l = 1; l <= 2; l++) std::copy(row, row + n, &L[l][(size_t)y * W]);
}

JNIEXPORT void JNICALL JNI_FN(getRowPixels)(JNIEnv *env, jclass, jint layer, jint y, jintArray data) {
    Guard guard;
    if (layer < 0 || layer > 3 || y < 0 || y >= H || data == nullptr) return;
    jsize n = std::min<jsize>(W, env->GetArrayLength(data));
    env->SetIntArrayRegion(data, 0, n, (const jint *)&L[layer][(size_t)y * W]);
}

JNIEXPORT void JNICALL JNI_FN(onStartEditor)(JNIEnv *, jclass, jint mode) {
    Guard guard;
    editMode = mode;
    L[2] = L[1];
    effectReady = false;
}

JNIEXPORT void JNICALL JNI_FN(onEndEditor)(JNIEnv *, jclass, jint commit) {
    Guard guard;
    if (commit == 1) L[1] = L[2];
    else L[2] = L[1];
}

// id > 0 computes the effect image (1 blur, 2 grey) at strength type; id -1 shows it around the
// shape mask (type -1: outside, 0: inside); id -2 paints it where the brush stroke mask is.
JNIEXPORT jint JNICALL JNI_FN(procImageEffect)(JNIEnv *env, jclass, jint id, jint type, jbyteArray frame) {
    Bytes mask(env, frame);
    Guard guard;
    if (W == 0) return -1;
    if (id > 0) {
        makeEffect(id == 2 ? GREY : BLUR, type);
        return 0;
    }
    if ((size_t)mask.length < L[2].size()) return -1;
    if (!effectReady) makeEffect(editMode == 7 ? GREY : editMode == 8 ? WHITEN : BLUR, editMode == 7 ? 100 : 50);
    for (size_t i = 0; i < L[2].size(); i++) {
        int a = mask[i];
        if (id == -1) L[2][i] = type == 0 ? mix(L[1][i], E[i], a) : mix(E[i], L[1][i], a);
        else if (id == -2) L[2][i] = mix(L[2][i], E[i], a);
    }
    return 0;
}

// Called as (0, 0, x, y, size, 0, mask): fills the size x size square at x, y of layer 2 from its
// border (each pixel the mean of the row's and the column's linear interpolation), through the mask.
JNIEXPORT jint JNICALL JNI_FN(procImageHeal)(JNIEnv *env, jclass, jint, jint, jint x, jint y, jint size, jint,
                                             jbyteArray frame) {
    Bytes mask(env, frame);
    Guard guard;
    if (W == 0 || size <= 0 || mask.length < size * size) return -1;
    int peak = 0;
    for (int i = 0; i < size * size; i++) peak = std::max(peak, mask[i]);
    if (peak == 0) return 0;
    auto at = [](int px, int py) { return L[2][std::min(std::max(py, 0), H - 1) * W + std::min(std::max(px, 0), W - 1)]; };
    std::vector<uint32_t> fill(size * size);
    for (int j = 0; j < size; j++)
        for (int i = 0; i < size; i++) {
            int fx = (i + 1) * 255 / (size + 1), fy = (j + 1) * 255 / (size + 1);
            uint32_t across = mix(at(x - 1, y + j), at(x + size, y + j), fx);
            uint32_t down = mix(at(x + i, y - 1), at(x + i, y + size), fy);
            fill[j * size + i] = mix(across, down, 128);
        }
    for (int j = std::max(0, -y); j < size && y + j < H; j++)
        for (int i = std::max(0, -x); i < size && x + i < W; i++) {
            uint32_t &p = L[2][(y + j) * W + x + i];
            p = mix(p, fill[j * size + i], mask[j * size + i] * 255 / peak);
        }
    return 0;
}

// Called as (fromX, fromY, toX, toY, level): level 1 warps layer 1 into 2 (the face slider starts
// again from the committed image), levels 0 and 2 warp layer 2 further.
JNIEXPORT jint JNICALL JNI_FN(procImageSlim)(JNIEnv *, jclass, jint x0, jint y0, jint x1, jint y1, jint level) {
    Guard guard;
    if (W == 0) return -1;
    float len = std::hypot((float)(x1 - x0), (float)(y1 - y0));
    float r = level == 0 || faces.empty() ? std::max(2 * len, std::min(W, H) / 8.f)
                                          : std::max(2 * len, faces[0].width / 3.f);
    Layer src = level == 1 ? L[1] : L[2];
    pushWarp(src, L[2], x0, y0, x1, y1, r);
    return 0;
}

// Writes up to min(max, length / 4) faces of the current photo as left, top, right, bottom.
JNIEXPORT jint JNICALL JNI_FN(facialDetect)(JNIEnv *env, jclass, jfloatArray out, jint max) {
    Guard guard;
    if (W == 0 || out == nullptr || !loadModels()) return 0;
    detectFaces();
    int n = std::min<int>({(int)faces.size(), max, env->GetArrayLength(out) / 4});
    std::vector<jfloat> rects;
    for (int i = 0; i < n; i++) {
        const cv::Rect &r = faces[i];
        rects.insert(rects.end(), {(float)r.x, (float)r.y, (float)(r.x + r.width), (float)(r.y + r.height)});
    }
    env->SetFloatArrayRegion(out, 0, 4 * n, rects.data());
    return n;
}

JNIEXPORT void JNICALL JNI_FN(setCacheFolder)(JNIEnv *env, jclass, jstring path) {
    if (path == nullptr) return;
    const char *chars = env->GetStringUTFChars(path, nullptr);
    Guard guard;
    modelDir = chars;
    env->ReleaseStringUTFChars(path, chars);
}

// Called as (source, mode, strength): source 0 makes layer 1 from 0 (camera), 1 makes 2 from 1.
JNIEXPORT void JNICALL JNI_FN(procBeautySkin)(JNIEnv *, jclass, jint source, jint mode, jint strength) {
    Guard guard;
    if (W == 0) return;
    if (source == 0) beautySkin(L[0], L[1], mode, strength);
    else beautySkin(L[1], L[2], mode, strength);
}

// Step 1: layer 2 is layer 1 with smoothed skin, and the skin weights are kept; step -1: layer 3
// (the GPU-brightened picture) is laid over layer 2 on the skin.
JNIEXPORT void JNICALL JNI_FN(procAutoRetouch)(JNIEnv *, jclass, jint step, jdouble, jdouble) {
    Guard guard;
    if (W == 0) return;
    if (step == 1) {
        beautySkin(L[1], L[2], 0, 60, &skinMask);
    } else if (skinMask.size() == L[2].size()) {
        for (size_t i = 0; i < L[2].size(); i++) L[2][i] = mix(L[2][i], L[3][i], skinMask[i]);
    }
}

// Called as (base, alpha): layer 2 = base (1: layer 1, 0: layer 2) blended toward layer 3 by alpha/255.
JNIEXPORT void JNICALL JNI_FN(procMergeFilter)(JNIEnv *, jclass, jint base, jint alpha) {
    Guard guard;
    if (W == 0) return;
    blend(base == 1 ? L[1] : L[2], L[3], L[2], std::min(std::max(alpha, 0), 255));
}

JNIEXPORT jint JNICALL JNI_FN(exit)(JNIEnv *, jclass) {
    Guard guard;
    for (Layer &l : L) Layer().swap(l);
    Layer().swap(E);
    std::vector<uint8_t>().swap(skinMask);
    faces.clear();
    W = H = 0;
    editMode = -1;
    effectReady = false;
    modelDir.clear();
    loadedDir.clear();
    faceModel = leftEyeModel = rightEyeModel = cv::CascadeClassifier();
    return 0;
}

}  // extern "C"
