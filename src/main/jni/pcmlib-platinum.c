/*
 * libpcmlib-platinum: the player's native engine, the native methods of PlayerService.
 * Decodes WAV (RIFF PCM, 8/16 bit, mono/stereo) and MP3 (libmpg123), runs the graphic equalizer
 * (peaking biquads), the noise canceler and the left/right volume, and writes 16-bit PCM to an
 * android.media.AudioTrack on the stream's own thread, paced to the sample rate.
 * One lock guards the engine's state: Java calls in from several threads at once.
 */
#include <jni.h>
#include <mpg123.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <time.h>

#define PCM_ST_ERR		(-1)
#define PCM_ST_OK		0
#define MAX_STREAMS		8
#define MAX_BANDS		32
#define MAX_FILTERS		(MAX_BANDS * 2)
#define BLOCK_FRAMES	1024
#define AHEAD_SEC		0.25
#define BAR_FRAMES		256
#define BOOST_DEFAULT	5.0
#define BOOST_MIN		0.0
#define BOOST_MAX		10.0
#define NC_KNEE			0.9
#define NC_ROOM			0.09

#define JNI(name)	Java_jp_taldatia_audioplayerwithgeqplatinum_PlayerService_##name

typedef struct {
	double b0, b1, b2, a1, a2;
} biquad;

typedef struct {
	jlong handle;
	int closing;
	/* decoder */
	mpg123_handle *mh;
	FILE *fp;
	long dataStart;
	int bits, blockAlign;
	int rate, channels;
	long long totalFrames;
	/* position: frames from startFrame (the setPos offset) */
	long long startFrame, decoded, written;
	int eof;
	/* output */
	int started, paused, stop;
	double clockBase;			/* seconds played before 'since' */
	struct timespec since;
	pthread_t thread;
	jobject track;
	/* equalizer */
	int gen, bypass, nFilters;
	biquad f[MAX_FILTERS];
	double z[MAX_FILTERS][2][2];
} stream;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *jvm = NULL;
static jclass trackClass = NULL;
static jmethodID trackInit, trackPlay, trackPause, trackStop, trackRelease, trackWrite;
static int mpg123Ready = 0;

static stream *streams[MAX_STREAMS];
static jlong lastHandle = 0;
static jlong currentHandle = 0;

static double volume[2] = { 1.0, 1.0 };
static int bandCnt = 0;
static double bandHz[MAX_BANDS], bandDb[MAX_BANDS];
static int eqMode = 0;
static int eqGen = 1;
static double boost = BOOST_DEFAULT;
static int noiseCanceler = 1;

static int barUse = 0, barUse2 = 0;
static int barChannels = 0, barFrames = 0;
static double barOut[BAR_FRAMES * 2], barIn[BAR_FRAMES * 2];

static stream *find(jlong handle) {
	int i;
	if (handle <= 0) {
		return NULL;
	}
	for (i = 0; i < MAX_STREAMS; i++) {
		if (streams[i] != NULL && streams[i]->handle == handle && !streams[i]->closing) {
			return streams[i];
		}
	}
	return NULL;
}

static double now(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec + t.tv_nsec / 1e9;
}

static void sleepMs(int ms) {
	struct timespec t = { 0, ms * 1000000L };
	nanosleep(&t, NULL);
}

/* seconds of output played by the clock since the start */
static double clockSeconds(stream *s) {
	double t = s->clockBase;
	if (s->started && !s->paused) {
		t += now() - (s->since.tv_sec + s->since.tv_nsec / 1e9);
	}
	return t;
}

static void restartClock(stream *s, double base) {
	s->clockBase = base;
	clock_gettime(CLOCK_MONOTONIC, &s->since);
}

static long long played(stream *s) {
	long long c = (long long)(clockSeconds(s) * s->rate);
	return c < s->written ? c : s->written;
}

static int ended(stream *s) {
	return s->eof && played(s) >= s->written;
}

/* ---- decoders ---- */

static unsigned int le(const unsigned char *p, int n) {
	unsigned int v = 0;
	while (n-- > 0) {
		v = (v << 8) | p[n];
	}
	return v;
}

static int openWav(stream *s, FILE *fp) {
	unsigned char h[16];
	unsigned int size;
	int fmt = 0;

	if (fread(h, 1, 12, fp) != 12 || memcmp(h, "RIFF", 4) != 0 || memcmp(h + 8, "WAVE", 4) != 0) {
		return 0;
	}
	while (fread(h, 1, 8, fp) == 8) {
		size = le(h + 4, 4);
		if (memcmp(h, "fmt ", 4) == 0 && size >= 16) {
			if (fread(h, 1, 16, fp) != 16) {
				return 0;
			}
			if (le(h, 2) != 1) {
				return 0;		/* not PCM */
			}
			s->channels = le(h + 2, 2);
			s->rate = le(h + 4, 4);
			s->blockAlign = le(h + 12, 2);
			s->bits = le(h + 14, 2);
			fmt = 1;
			size -= 16;
		}
		else if (memcmp(h, "data", 4) == 0) {
			if (!fmt || (s->bits != 8 && s->bits != 16) || s->channels < 1 || s->channels > 2 || s->rate <= 0
					|| s->blockAlign != s->channels * s->bits / 8) {
				return 0;
			}
			s->fp = fp;
			s->dataStart = ftell(fp);
			s->totalFrames = size / s->blockAlign;
			return 1;
		}
		if (fseek(fp, size + (size & 1), SEEK_CUR) != 0) {
			return 0;
		}
	}
	return 0;
}

static int openMp3(stream *s, const char *path) {
	const long *rates;
	size_t n, i;
	long rate;
	int channels, enc;

	if (!mpg123Ready) {
		mpg123_init();
		mpg123Ready = 1;
	}
	s->mh = mpg123_new(NULL, NULL);
	if (s->mh == NULL) {
		return 0;
	}
	mpg123_param(s->mh, MPG123_ADD_FLAGS, MPG123_QUIET, 0);
	mpg123_format_none(s->mh);
	mpg123_rates(&rates, &n);
	for (i = 0; i < n; i++) {
		mpg123_format(s->mh, rates[i], MPG123_MONO | MPG123_STEREO, MPG123_ENC_SIGNED_16);
	}
	if (mpg123_open(s->mh, path) != MPG123_OK || mpg123_getformat(s->mh, &rate, &channels, &enc) != MPG123_OK) {
		return 0;
	}
	mpg123_scan(s->mh);
	s->totalFrames = mpg123_length(s->mh);
	s->rate = (int)rate;
	s->channels = channels;
	return s->totalFrames > 0 && channels >= 1 && channels <= 2;
}

/* reads up to n frames of interleaved 16-bit samples; returns the frames read */
static int decode(stream *s, short *pcm, int n) {
	int got = 0;

	if (s->mh != NULL) {
		size_t frameBytes = s->channels * 2, done;
		while (got < n) {
			int r = mpg123_read(s->mh, (unsigned char *)(pcm + got * s->channels), (n - got) * frameBytes, &done);
			got += done / frameBytes;
			if (r != MPG123_OK && r != MPG123_NEW_FORMAT) {
				break;
			}
			if (done == 0 && r == MPG123_OK) {
				break;
			}
		}
	}
	else {
		unsigned char buf[BLOCK_FRAMES * 4];
		int i, cnt;
		got = fread(buf, s->blockAlign, n, s->fp);
		cnt = got * s->channels;
		for (i = 0; i < cnt; i++) {
			pcm[i] = (s->bits == 8) ? (short)((buf[i] - 128) << 8) : (short)le(buf + i * 2, 2);
		}
	}
	return got;
}

static int seekFrame(stream *s, long long frame) {
	if (s->mh != NULL) {
		return mpg123_seek(s->mh, (off_t)frame, SEEK_SET) >= 0;
	}
	return fseek(s->fp, s->dataStart + (long)(frame * s->blockAlign), SEEK_SET) == 0;
}

static void freeStream(stream *s) {
	if (s->mh != NULL) {
		mpg123_close(s->mh);
		mpg123_delete(s->mh);
	}
	if (s->fp != NULL) {
		fclose(s->fp);
	}
	free(s);
}

/* ---- equalizer ---- */

static void addPeaking(stream *s, double hz, double db, double q) {
	double A, w0, alpha, a0;
	biquad *f;

	if (db == 0.0 || hz <= 0.0 || hz >= s->rate / 2.0 || s->nFilters >= MAX_FILTERS) {
		return;
	}
	A = pow(10.0, db / 40.0);
	w0 = 2.0 * M_PI * hz / s->rate;
	alpha = sin(w0) / (2.0 * q);
	a0 = 1.0 + alpha / A;
	f = &s->f[s->nFilters++];
	f->b0 = (1.0 + alpha * A) / a0;
	f->b1 = (-2.0 * cos(w0)) / a0;
	f->b2 = (1.0 - alpha * A) / a0;
	f->a1 = f->b1;
	f->a2 = (1.0 - alpha / A) / a0;
}

/* modes: 0 beauty (two biquads of half the gain a band), 1 better (one a band), 2 fast (one a pair of bands) */
static void design(stream *s) {
	int i;

	s->gen = eqGen;
	s->nFilters = 0;
	s->bypass = 1;
	for (i = 0; i < bandCnt; i++) {
		if (bandDb[i] != 0.0) {
			s->bypass = 0;
		}
	}
	for (i = 0; i < bandCnt && !s->bypass; i++) {
		if (eqMode == 2) {
			if (i + 1 < bandCnt) {
				addPeaking(s, sqrt(bandHz[i] * bandHz[i + 1]), (bandDb[i] + bandDb[i + 1]) / 2.0, 0.7);
				i++;
			}
			else {
				addPeaking(s, bandHz[i], bandDb[i], 0.7);
			}
		}
		else if (eqMode <= 0) {
			addPeaking(s, bandHz[i], bandDb[i] / 2.0, 1.41);
			addPeaking(s, bandHz[i], bandDb[i] / 2.0, 1.41);
		}
		else {
			addPeaking(s, bandHz[i], bandDb[i], 1.41);
		}
	}
	memset(s->z, 0, sizeof(s->z));
}

/* equalizer, noise canceler and volume, in place; keeps the sampling bars */
static void process(stream *s, short *pcm, int frames) {
	double in = s->bypass ? 1.0 : pow(10.0, -boost / 20.0);
	int i, c, k, ch = s->channels;
	int barFrom = frames > BAR_FRAMES ? frames - BAR_FRAMES : 0;

	for (i = 0; i < frames; i++) {
		for (c = 0; c < ch; c++) {
			double x = pcm[i * ch + c] / 32768.0, v;
			if (i >= barFrom && barUse2) {
				barIn[(i - barFrom) * ch + c] = x;
			}
			if (!s->bypass) {
				x *= in;
				for (k = 0; k < s->nFilters; k++) {
					biquad *f = &s->f[k];
					double *z = s->z[k][c];
					double y = f->b0 * x + z[0];
					z[0] = f->b1 * x - f->a1 * y + z[1];
					z[1] = f->b2 * x - f->a2 * y;
					x = y;
				}
				if (noiseCanceler && fabs(x) > NC_KNEE) {
					x = copysign(NC_KNEE + NC_ROOM * tanh((fabs(x) - NC_KNEE) / NC_ROOM), x);
				}
			}
			x *= volume[ch == 1 ? 0 : c];
			v = nearbyint(x * 32768.0);
			pcm[i * ch + c] = (short)(v > 32767.0 ? 32767 : (v < -32768.0 ? -32768 : v));
			if (i >= barFrom && barUse) {
				barOut[(i - barFrom) * ch + c] = pcm[i * ch + c] / 32768.0;
			}
		}
	}
	if (barUse) {
		barChannels = ch;
		barFrames = frames - barFrom;
	}
}

/* ---- the stream's output thread ---- */

static void *run(void *arg) {
	stream *s = (stream *)arg;
	JNIEnv *env;
	jbyteArray arr;
	short pcm[BLOCK_FRAMES * 2];
	int n;

	(*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL);
	arr = (*env)->NewByteArray(env, sizeof(pcm));
	for ( ; ; ) {
		pthread_mutex_lock(&lock);
		if (s->stop || s->eof) {
			pthread_mutex_unlock(&lock);
			break;
		}
		if (s->paused || s->written - clockSeconds(s) * s->rate > AHEAD_SEC * s->rate) {
			pthread_mutex_unlock(&lock);
			sleepMs(5);
			continue;
		}
		if (clockSeconds(s) * s->rate > s->written) {
			restartClock(s, (double)s->written / s->rate);	/* output fell behind: the clock waits */
		}
		n = decode(s, pcm, BLOCK_FRAMES);
		if (n <= 0) {
			s->eof = 1;
			pthread_mutex_unlock(&lock);
			break;
		}
		s->decoded += n;
		if (s->gen != eqGen) {
			design(s);
		}
		process(s, pcm, n);
		pthread_mutex_unlock(&lock);

		/* 16-bit little-endian, as the machine holds it */
		(*env)->SetByteArrayRegion(env, arr, 0, n * s->channels * 2, (jbyte *)pcm);
		(*env)->CallIntMethod(env, s->track, trackWrite, arr, 0, n * s->channels * 2);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionClear(env);
		}
		pthread_mutex_lock(&lock);
		s->written += n;
		pthread_mutex_unlock(&lock);
	}
	(*env)->DeleteLocalRef(env, arr);
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

static void callTrack(JNIEnv *env, jobject track, jmethodID m) {
	if (track != NULL) {
		(*env)->CallVoidMethod(env, track, m);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionClear(env);
		}
	}
}

static jint closeStream(JNIEnv *env, jlong handle) {
	stream *s;
	int i, started;

	pthread_mutex_lock(&lock);
	s = find(handle);
	if (s == NULL) {
		pthread_mutex_unlock(&lock);
		return PCM_ST_OK;
	}
	s->closing = 1;
	s->stop = 1;
	started = s->started;
	pthread_mutex_unlock(&lock);

	if (started) {
		pthread_join(s->thread, NULL);
	}
	pthread_mutex_lock(&lock);
	for (i = 0; i < MAX_STREAMS; i++) {
		if (streams[i] == s) {
			streams[i] = NULL;
		}
	}
	if (currentHandle == handle) {
		currentHandle = 0;
	}
	pthread_mutex_unlock(&lock);

	if (s->track != NULL) {
		callTrack(env, s->track, trackStop);
		callTrack(env, s->track, trackRelease);
		(*env)->DeleteGlobalRef(env, s->track);
	}
	freeStream(s);
	return PCM_ST_OK;
}

/* ---- JNI ---- */

JNIEXPORT jboolean JNICALL JNI(streamPCMinit)(JNIEnv *env, jobject thiz, jlong sdkVersion) {
	jclass c;

	(*env)->GetJavaVM(env, &jvm);
	c = (*env)->FindClass(env, "android/media/AudioTrack");
	if (c == NULL) {
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	pthread_mutex_lock(&lock);
	if (trackClass != NULL) {
		(*env)->DeleteGlobalRef(env, trackClass);
	}
	trackClass = (jclass)(*env)->NewGlobalRef(env, c);
	trackInit = (*env)->GetMethodID(env, c, "<init>", "(IIIIII)V");
	trackPlay = (*env)->GetMethodID(env, c, "play", "()V");
	trackPause = (*env)->GetMethodID(env, c, "pause", "()V");
	trackStop = (*env)->GetMethodID(env, c, "stop", "()V");
	trackRelease = (*env)->GetMethodID(env, c, "release", "()V");
	trackWrite = (*env)->GetMethodID(env, c, "write", "([BII)I");
	pthread_mutex_unlock(&lock);
	(*env)->DeleteLocalRef(env, c);
	return JNI_TRUE;
}

JNIEXPORT jlong JNICALL JNI(streamPCMopen)(JNIEnv *env, jobject thiz, jstring jpath) {
	const char *path;
	stream *s;
	FILE *fp;
	int i, ok;
	jlong handle = 0;

	if (jpath == NULL) {
		return 0;
	}
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	s = (stream *)calloc(1, sizeof(stream));
	fp = fopen(path, "rb");
	ok = (fp != NULL);
	if (ok && !openWav(s, fp)) {
		fclose(fp);
		ok = openMp3(s, path);
	}
	(*env)->ReleaseStringUTFChars(env, jpath, path);

	pthread_mutex_lock(&lock);
	for (i = 0; ok && i < MAX_STREAMS; i++) {
		if (streams[i] == NULL) {
			s->handle = handle = ++lastHandle;
			streams[i] = s;
			currentHandle = handle;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	if (handle == 0) {
		freeStream(s);
	}
	return handle;
}

JNIEXPORT jboolean JNICALL JNI(streamPCMgetHeader)(JNIEnv *env, jobject thiz, jlong handle, jbyteArray header) {
	jbyte h[64];
	int i, v[4];
	stream *s;
	jsize len;

	pthread_mutex_lock(&lock);
	s = find(handle);
	if (s != NULL) {
		v[0] = 1;
		v[1] = s->rate;
		v[2] = s->channels;
		v[3] = 16;
	}
	pthread_mutex_unlock(&lock);
	if (s == NULL || header == NULL) {
		return JNI_FALSE;
	}
	memset(h, 0, sizeof(h));
	for (i = 0; i < 16; i++) {
		h[i] = (jbyte)(v[i / 4] >> ((i % 4) * 8));		/* little-endian */
	}
	len = (*env)->GetArrayLength(env, header);
	(*env)->SetByteArrayRegion(env, header, 0, len < 64 ? len : 64, h);
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL JNI(streamPCMsetPos)(JNIEnv *env, jobject thiz, jlong handle, jlong offset) {
	jint rtn = PCM_ST_ERR;
	stream *s;
	long long frame;

	pthread_mutex_lock(&lock);
	s = find(handle);
	if (s != NULL && offset >= 0) {
		frame = offset * s->rate / 1000;
		if (frame <= s->totalFrames && seekFrame(s, frame)) {
			s->startFrame = frame;
			s->decoded = s->written = 0;
			s->eof = 0;
			restartClock(s, 0.0);
			memset(s->z, 0, sizeof(s->z));
			rtn = PCM_ST_OK;
		}
	}
	pthread_mutex_unlock(&lock);
	return rtn;
}

JNIEXPORT jint JNICALL JNI(streamPCMstart)(JNIEnv *env, jobject thiz, jlong handle) {
	jint rtn = PCM_ST_ERR;
	stream *s;

	pthread_mutex_lock(&lock);
	s = find(handle);
	if (s != NULL && !s->started && trackClass != NULL) {
		jint bytes = (s->rate / 4) * s->channels * 2;
		jobject t = (*env)->NewObject(env, trackClass, trackInit, 3 /* STREAM_MUSIC */, s->rate,
				s->channels == 1 ? 4 : 12 /* CHANNEL_OUT_MONO, _STEREO */, 2 /* ENCODING_PCM_16BIT */,
				bytes, 1 /* MODE_STREAM */);
		if ((*env)->ExceptionCheck(env) || t == NULL) {
			(*env)->ExceptionClear(env);
		}
		else {
			s->track = (*env)->NewGlobalRef(env, t);
			(*env)->DeleteLocalRef(env, t);
			callTrack(env, s->track, trackPlay);
			s->started = 1;
			restartClock(s, 0.0);
			if (pthread_create(&s->thread, NULL, run, s) == 0) {
				rtn = PCM_ST_OK;
			}
			else {
				s->started = 0;
			}
		}
	}
	else if (s != NULL && s->started) {
		if (s->paused) {
			s->paused = 0;
			restartClock(s, s->clockBase);
			callTrack(env, s->track, trackPlay);
		}
		rtn = PCM_ST_OK;
	}
	pthread_mutex_unlock(&lock);
	return rtn;
}

JNIEXPORT jint JNICALL JNI(streamPCMpause)(JNIEnv *env, jobject thiz, jlong handle) {
	jint rtn = PCM_ST_ERR;
	stream *s;

	pthread_mutex_lock(&lock);
	s = find(handle);
	if (s != NULL) {
		if (s->started && !s->paused) {
			s->clockBase = clockSeconds(s);
			s->paused = 1;
			callTrack(env, s->track, trackPause);
		}
		rtn = PCM_ST_OK;
	}
	pthread_mutex_unlock(&lock);
	return rtn;
}

JNIEXPORT jint JNICALL JNI(streamPCMclose)(JNIEnv *env, jobject thiz, jlong handle) {
	return closeStream(env, handle);
}

JNIEXPORT jboolean JNICALL JNI(streamPCMdeleteTmpDatas)(JNIEnv *env, jobject thiz, jlong handle) {
	closeStream(env, handle);
	return JNI_TRUE;
}

/* the getters without a handle answer for the stream opened last */
JNIEXPORT jlong JNICALL JNI(streamPCMgetPosition)(JNIEnv *env, jobject thiz) {
	jlong rtn = -1;
	stream *s;

	pthread_mutex_lock(&lock);
	s = find(currentHandle);
	if (s != NULL && !ended(s)) {
		rtn = played(s) * s->channels;
	}
	pthread_mutex_unlock(&lock);
	return rtn;
}

static jlong currentMs(int what) {
	jlong rtn = 0;
	stream *s;

	pthread_mutex_lock(&lock);
	s = find(currentHandle);
	if (s != NULL) {
		long long frames = (what == 0) ? s->totalFrames : s->startFrame + (what == 1 ? s->decoded : s->written);
		rtn = frames * 1000 / s->rate;
	}
	pthread_mutex_unlock(&lock);
	return rtn;
}

JNIEXPORT jlong JNICALL JNI(streamPCMgetDuration)(JNIEnv *env, jobject thiz) {
	return currentMs(0);
}

JNIEXPORT jlong JNICALL JNI(streamPCMgetCurrentLoadTime)(JNIEnv *env, jobject thiz) {
	return currentMs(1);
}

JNIEXPORT jlong JNICALL JNI(streamPCMgetCurrentReadTime)(JNIEnv *env, jobject thiz) {
	return currentMs(2);
}

JNIEXPORT void JNICALL JNI(streamSetPCMvolume)(JNIEnv *env, jobject thiz, jdouble left, jdouble right) {
	pthread_mutex_lock(&lock);
	volume[0] = left;
	volume[1] = right;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jdoubleArray JNICALL JNI(streamGetPCMvolume)(JNIEnv *env, jobject thiz) {
	jdoubleArray a = (*env)->NewDoubleArray(env, 2);
	pthread_mutex_lock(&lock);
	(*env)->SetDoubleArrayRegion(env, a, 0, 2, volume);
	pthread_mutex_unlock(&lock);
	return a;
}

JNIEXPORT jlong JNICALL JNI(streamPCMsetEqualizerParam)(JNIEnv *env, jobject thiz, jdouble minDb, jdouble maxDb,
		jlong cnt, jlongArray hzs, jdoubleArray values) {
	jlong hz[MAX_BANDS];
	jdouble db[MAX_BANDS];
	int i, n = (int)cnt;

	if (n > MAX_BANDS) {
		n = MAX_BANDS;
	}
	if (n < 0 || hzs == NULL || values == NULL) {
		n = 0;
	}
	if (n > (*env)->GetArrayLength(env, hzs) || n > (*env)->GetArrayLength(env, values)) {
		n = 0;
	}
	(*env)->GetLongArrayRegion(env, hzs, 0, n, hz);
	(*env)->GetDoubleArrayRegion(env, values, 0, n, db);
	pthread_mutex_lock(&lock);
	bandCnt = n;
	for (i = 0; i < n; i++) {
		bandHz[i] = (double)hz[i];
		bandDb[i] = db[i] < minDb ? minDb : (db[i] > maxDb ? maxDb : db[i]);
	}
	eqGen++;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jlong JNICALL JNI(streamPCMsetEqualizerMode)(JNIEnv *env, jobject thiz, jlong mode) {
	pthread_mutex_lock(&lock);
	eqMode = (int)mode;
	eqGen++;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT void JNICALL JNI(streamPCMSetNoiseCanceler)(JNIEnv *env, jobject thiz, jboolean on) {
	pthread_mutex_lock(&lock);
	noiseCanceler = on ? 1 : 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI(eqSetBoost)(JNIEnv *env, jobject thiz, jdouble b) {
	pthread_mutex_lock(&lock);
	boost = b;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jdouble JNICALL JNI(eqGetBoost)(JNIEnv *env, jobject thiz) {
	jdouble b;
	pthread_mutex_lock(&lock);
	b = boost;
	pthread_mutex_unlock(&lock);
	return b;
}

JNIEXPORT jdouble JNICALL JNI(eqGetBoostDefault)(JNIEnv *env, jobject thiz) {
	return BOOST_DEFAULT;
}

JNIEXPORT jdouble JNICALL JNI(eqGetBoostAreaMin)(JNIEnv *env, jobject thiz) {
	return BOOST_MIN;
}

JNIEXPORT jdouble JNICALL JNI(eqGetBoostAreaMax)(JNIEnv *env, jobject thiz) {
	return BOOST_MAX;
}

/* {channels, n, with input, n x channels output samples (+-200 at full scale),
 *  [n x channels input samples, n input levels x 1000]} */
JNIEXPORT jlongArray JNICALL JNI(streamPCMgetSamplingBar)(JNIEnv *env, jobject thiz, jboolean withInput) {
	jlong *v;
	jlongArray a;
	int i, c, n, ch, in, len;

	pthread_mutex_lock(&lock);
	n = barUse ? barFrames : 0;
	ch = n > 0 ? barChannels : 0;
	in = (n > 0 && withInput && barUse2) ? 1 : 0;
	len = 3 + n * ch + (in ? n * ch + n : 0);
	v = (jlong *)calloc(len, sizeof(jlong));
	v[0] = ch;
	v[1] = n;
	v[2] = in;
	for (i = 0; i < n * ch; i++) {
		v[3 + i] = lrint(barOut[i] * 200.0);
		if (in) {
			v[3 + n * ch + i] = lrint(barIn[i] * 200.0);
		}
	}
	for (i = 0; in && i < n; i++) {
		double level = 0.0;
		for (c = 0; c < ch; c++) {
			level = fmax(level, fabs(barIn[i * ch + c]));
		}
		v[3 + 2 * n * ch + i] = lrint(level * 1000.0);
	}
	pthread_mutex_unlock(&lock);
	a = (*env)->NewLongArray(env, len);
	(*env)->SetLongArrayRegion(env, a, 0, len, v);
	free(v);
	return a;
}

JNIEXPORT jboolean JNICALL JNI(streamPCMsetSamplingBarUse)(JNIEnv *env, jobject thiz, jboolean on) {
	pthread_mutex_lock(&lock);
	barUse = on ? 1 : 0;
	barFrames = 0;
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(streamPCMsetSamplingBarUse2)(JNIEnv *env, jobject thiz, jboolean on) {
	pthread_mutex_lock(&lock);
	barUse2 = on ? 1 : 0;
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}
