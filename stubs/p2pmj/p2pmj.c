/*
 * libP2PMJ stand-in: plays the camera vendor's P2P library and the cameras behind it.
 *
 * Cameras come from the text file named by the environment variable P2PMJ_CAMERAS
 * (default stubs/p2pmj/cameras.txt, relative to the working directory), one a line:
 *
 *   ID16  viewing-password  LAN|P2P|RLY  yes|no  frame.jpg  [other-viewers]
 *
 * ID16 is 16 characters (first 8 = dev_id, last 8 = dev_pwd), the frame path is relative to the
 * cameras file's folder, other viewers defaults to 0; lines starting with # are comments.
 * The file is read on first use, and again by p2pmj_Initialize after p2pmj_DeInitialize (which
 * also forgets every password change: a way to start over).
 *
 * Each camera keeps a 512-byte P2PMJ_DEVPARAMETER record (see P2PMJ_DEVPARAMETER.java):
 * MAC 0-5, HTTP port 6-7, IP 8-11, gateway 12-15, mask 16-19, DNS 20-27, UDP port 37-38,
 * cnfc 42, compression 43, cnfa 45, cnfb 46, user password at 303 (strbuf 256, up to 16 bytes,
 * zero-ended). p2pmj_Authorize checks the password held in that record, so a record written by
 * p2pmj_SetDevParameter changes it. p2pmj_SendCmmd applies the "GET /cmmd=XXYY" codes the
 * Setting screen sends (18 resolution, 13 compression, 1D night, 1E view mode) to the record.
 *
 * Video: p2pmj_StartVideo connects to 127.0.0.1:port and a thread sends 16-byte LOCAL_PROTO_HEAD
 * records (byte 0 = 1, byte 1 = type, 8-11 user id 0, 12-15 length, little endian): an event
 * (type 1, data {1, online viewers}) first and then once a second, and a frame (type 2, the
 * JPEG) five times a second, until p2pmj_StopVideo, p2pmj_DisconnectDevice or the socket closes.
 * Online viewers = this camera's open video sessions + its other viewers.
 *
 * SendCmmd and SetDevParameter are printed on standard output (through System.out).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <ctype.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_com_tutk_mjpeg_P2PMJAPIs_p2pmj_1##name
#define MAX_CAMS 32
#define MAX_CONNS 64          /* AppConst.AC_MAXSIZE_CONN_DEV */
#define REC_SIZE 512
#define PW_OFF 303
#define PW_MAX 16
#define FIRMWARE 21

enum { M_LAN = 1, M_P2P = 2, M_RLY = 3 };
enum { ER_PARAM = -1, ER_REACH_CONN_NUM = -6, ER_INVALID_CONN = -7, ER_WRONG_ID = -8,
       ER_SOCKET = -9, ER_THREAD = -10, ER_TIMEOUT = -14, ER_NEED_AUTH = -17, ER_FAIL_AUTH = -18,
       ER_LOCAL_CONN = -19, ER_OPEN_FILE = -20 };

typedef struct {
	char id[17];
	int mode, online, others;
	unsigned char *jpeg;
	long jpeg_len;
	unsigned char rec[REC_SIZE];
} cam_t;

typedef struct {                /* one video session; freed by whoever joins its thread */
	int cam, fd, stop, live;
	pthread_t th;
} session_t;

typedef struct {
	int used, cam, mode, authed;
	session_t *vid;
} conn_t;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static cam_t cams[MAX_CAMS];
static int ncams = -1;          /* -1: cameras file not read yet */
static conn_t conns[MAX_CONNS];

/* ---- helpers ---------------------------------------------------------------------------- */

static void jstr(JNIEnv *e, jstring s, char *buf, size_t n)
{
	buf[0] = 0;
	if (!s) return;
	const char *c = (*e)->GetStringUTFChars(e, s, NULL);
	if (!c) return;
	snprintf(buf, n, "%s", c);
	(*e)->ReleaseStringUTFChars(e, s, c);
}

static void say(JNIEnv *e, const char *msg)    /* System.out.println, else printf */
{
	jclass sys = (*e)->FindClass(e, "java/lang/System");
	jfieldID f = sys ? (*e)->GetStaticFieldID(e, sys, "out", "Ljava/io/PrintStream;") : NULL;
	jobject out = f ? (*e)->GetStaticObjectField(e, sys, f) : NULL;
	jmethodID m = out ? (*e)->GetMethodID(e, (*e)->GetObjectClass(e, out), "println", "(Ljava/lang/String;)V") : NULL;
	if (m) {
		(*e)->CallVoidMethod(e, out, m, (*e)->NewStringUTF(e, msg));
		if (!(*e)->ExceptionCheck(e)) return;
	}
	(*e)->ExceptionClear(e);
	printf("%s\n", msg);
	fflush(stdout);
}

static int jpeg_width(const unsigned char *j, long n)
{
	long i = 2;
	while (j && i + 9 < n && j[i] == 0xFF) {
		int m = j[i + 1];
		if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC)
			return j[i + 7] << 8 | j[i + 8];
		i += 2 + (j[i + 2] << 8 | j[i + 3]);
	}
	return 0;
}

static void put_ip(unsigned char *p, int a, int b, int c, int d) { p[0] = a; p[1] = b; p[2] = c; p[3] = d; }

static void default_record(cam_t *c, int n, const char *pw)
{
	unsigned char *r = c->rec;
	int w = jpeg_width(c->jpeg, c->jpeg_len);
	memset(r, 0, REC_SIZE);
	r[0] = 0x00; r[1] = 0x1A; r[2] = 0x2B; r[3] = 0x3C; r[4] = 0x4D; r[5] = 0x10 + n;  /* MAC */
	r[6] = 0; r[7] = 80;                                   /* HTTP port 80, high byte first */
	put_ip(r + 8, 192, 168, 1, 101 + n);                    /* IP */
	put_ip(r + 12, 192, 168, 1, 1);                         /* gateway */
	put_ip(r + 16, 255, 255, 255, 0);                       /* subnet mask */
	put_ip(r + 20, 192, 168, 1, 1);                         /* DNS 1 */
	put_ip(r + 24, 8, 8, 8, 8);                             /* DNS 2 */
	r[37] = 0x1F; r[38] = 0x90;                            /* UDP port 8080 */
	r[42] = 0x04;                                          /* cnfc: UPnP on, P2P on, no mirror/flip */
	r[43] = 0xE0;                                          /* compression "Lowest" = quality "fine" (2) */
	r[45] = (w >= 640 ? 0x80 : w >= 320 ? 0x40 : 0)        /* cnfa: resolution of the frame, */
	      | 0x10 | 0x08;                                   /* 60 Hz, indoor, enhance night on */
	r[46] = 0x80;                                          /* cnfb: DHCP on */
	strncpy((char *)r + PW_OFF, pw, PW_MAX);
}

static void rec_password(const unsigned char *r, char *out)   /* out: 17 bytes */
{
	memcpy(out, r + PW_OFF, PW_MAX);
	out[PW_MAX] = 0;
}

static unsigned char *read_file(const char *path, long *len)
{
	FILE *f = fopen(path, "rb");
	unsigned char *b = NULL;
	if (!f) return NULL;
	if (fseek(f, 0, SEEK_END) == 0 && (*len = ftell(f)) > 0 && fseek(f, 0, SEEK_SET) == 0
	    && (b = malloc(*len)) && fread(b, 1, *len, f) != (size_t)*len) {
		free(b);
		b = NULL;
	}
	fclose(f);
	return b;
}

static void load_cameras(void)         /* mu held */
{
	const char *path = getenv("P2PMJ_CAMERAS");
	char dir[1024], line[1024];
	if (!path || !*path) path = "stubs/p2pmj/cameras.txt";
	snprintf(dir, sizeof dir, "%s", path);
	char *slash = strrchr(dir, '/');
	if (slash) *slash = 0; else strcpy(dir, ".");
	ncams = 0;
	FILE *f = fopen(path, "r");
	if (!f) { fprintf(stderr, "p2pmj: cannot read cameras file %s\n", path); return; }
	while (fgets(line, sizeof line, f) && ncams < MAX_CAMS) {
		char id[64], pw[64], mode[8], online[8], frame[512], fpath[1600];
		int others = 0, n;
		char *p = line + strspn(line, " \t\r\n");
		if (!*p || *p == '#') continue;
		n = sscanf(p, "%63s %63s %7s %7s %511s %d", id, pw, mode, online, frame, &others);
		int m = !strcasecmp(mode, "LAN") ? M_LAN : !strcasecmp(mode, "P2P") ? M_P2P : !strcasecmp(mode, "RLY") ? M_RLY : 0;
		if (n < 5 || strlen(id) != 16 || strlen(pw) > PW_MAX || !m) {
			fprintf(stderr, "p2pmj: %s: bad line: %s", path, line);
			continue;
		}
		cam_t *c = &cams[ncams];
		memset(c, 0, sizeof *c);
		for (int i = 0; i < 16; i++) c->id[i] = toupper((unsigned char)id[i]);
		c->mode = m;
		c->online = !strcasecmp(online, "yes");
		c->others = n >= 6 && others > 0 ? others : 0;
		snprintf(fpath, sizeof fpath, "%s/%s", frame[0] == '/' ? "" : dir, frame);
		if (!(c->jpeg = read_file(fpath, &c->jpeg_len)))
			fprintf(stderr, "p2pmj: cannot read frame %s\n", fpath);
		default_record(c, ncams, pw);
		ncams++;
	}
	fclose(f);
}

static void ensure_loaded(void) { if (ncams < 0) load_cameras(); }   /* mu held */

static int find_cam(const char *id16)   /* mu held */
{
	ensure_loaded();
	if (strlen(id16) != 16) return -1;
	for (int i = 0; i < ncams; i++)
		if (!strcasecmp(cams[i].id, id16)) return i;
	return -1;
}

static conn_t *get_conn(int id) { return id >= 0 && id < MAX_CONNS && conns[id].used ? &conns[id] : NULL; }

static int viewers(int cam)             /* mu held */
{
	int n = cams[cam].others;
	for (int i = 0; i < MAX_CONNS; i++)
		if (conns[i].used && conns[i].vid && conns[i].vid->live && conns[i].vid->cam == cam) n++;
	return n > 255 ? 255 : n;
}

/* mu held on entry and on return; unlocked while joining the thread */
static void stop_video(conn_t *c)
{
	session_t *s = c->vid;
	if (!s) return;
	c->vid = NULL;
	s->stop = 1;
	if (s->fd >= 0) shutdown(s->fd, SHUT_RDWR);
	pthread_cond_broadcast(&wake);
	pthread_mutex_unlock(&mu);
	pthread_join(s->th, NULL);
	free(s);
	pthread_mutex_lock(&mu);
}

static int send_all(int fd, const void *buf, size_t n)
{
	const char *p = buf;
	while (n > 0) {
		ssize_t k = send(fd, p, n, MSG_NOSIGNAL);
		if (k < 0 && errno == EINTR) continue;
		if (k <= 0) return -1;
		p += k;
		n -= k;
	}
	return 0;
}

static int send_record(int fd, int type, const void *data, unsigned len)
{
	unsigned char h[16] = { 1, (unsigned char)type };
	h[12] = len; h[13] = len >> 8; h[14] = len >> 16; h[15] = len >> 24;
	return send_all(fd, h, 16) || (len && send_all(fd, data, len)) ? -1 : 0;
}

static void *video_thread(void *arg)
{
	session_t *s = arg;
	const cam_t *cam = &cams[s->cam];
	struct timespec next;
	clock_gettime(CLOCK_REALTIME, &next);
	pthread_mutex_lock(&mu);
	for (int n = 0; !s->stop; n++) {
		unsigned char ev[2] = { 1, 0 };
		int send_ev = n % 5 == 0;                       /* viewer count: first, then each second */
		if (send_ev) ev[1] = viewers(s->cam);
		pthread_mutex_unlock(&mu);
		int bad = (send_ev && send_record(s->fd, 1, ev, 2))
		       || (cam->jpeg && send_record(s->fd, 2, cam->jpeg, cam->jpeg_len));
		pthread_mutex_lock(&mu);
		if (bad) break;                                 /* the viewer closed the socket */
		next.tv_nsec += 200000000;                      /* 5 frames a second */
		if (next.tv_nsec >= 1000000000) { next.tv_sec++; next.tv_nsec -= 1000000000; }
		struct timespec now;
		clock_gettime(CLOCK_REALTIME, &now);
		if (now.tv_sec > next.tv_sec || (now.tv_sec == next.tv_sec && now.tv_nsec > next.tv_nsec))
			next = now;                             /* fell behind (slow reader): no burst */
		while (!s->stop && pthread_cond_timedwait(&wake, &mu, &next) != ETIMEDOUT) {}
	}
	close(s->fd);
	s->fd = -1;
	s->live = 0;
	pthread_mutex_unlock(&mu);
	return NULL;
}

static void set_bytes(JNIEnv *e, jobject o, const char *field, const void *src, int len, int size)
{
	jfieldID f = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), field, "[B");
	jbyteArray a = (*e)->GetObjectField(e, o, f);
	if (!a || (*e)->GetArrayLength(e, a) < size) {
		a = (*e)->NewByteArray(e, size);
		(*e)->SetObjectField(e, o, f, a);
	}
	jbyte z[64] = { 0 };
	(*e)->SetByteArrayRegion(e, a, 0, size, z);
	(*e)->SetByteArrayRegion(e, a, 0, len < size ? len : size, (const jbyte *)src);
}

static void set_int(JNIEnv *e, jobject o, const char *field, int v)
{
	(*e)->SetIntField(e, o, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), field, "I"), v);
}

/* ---- natives ---------------------------------------------------------------------------- */

JNIEXPORT jint JNICALL FN(Initialize)(JNIEnv *e, jclass k, jstring ip, jstring key, jint port)
{
	pthread_mutex_lock(&mu);
	ensure_loaded();
	pthread_mutex_unlock(&mu);
	return 1;
}

JNIEXPORT void JNICALL FN(DeInitialize)(JNIEnv *e, jclass k)
{
	pthread_mutex_lock(&mu);
	for (int i = 0; i < MAX_CONNS; i++) { conns[i].used = 0; stop_video(&conns[i]); }
	for (int i = 0; i < ncams; i++) free(cams[i].jpeg);
	ncams = -1;
	pthread_mutex_unlock(&mu);
}

JNIEXPORT jlong JNICALL FN(GetApiVer)(JNIEnv *e, jclass k) { return 0x01000000; }

JNIEXPORT jint JNICALL FN(QueryDevice)(JNIEnv *e, jclass k, jstring id, jbyteArray b1, jint n1,
		jbyteArray b2, jint n2, jbyteArray b3, jint n3, jbyteArray b4, jint n4, jlong timeout)
{
	static const char *names[4] = { "p2p-1.server.example", "p2p-2.server.example",
	                                 "relay-1.server.example", "relay-2.server.example" };
	jbyteArray bufs[4] = { b1, b2, b3, b4 };
	jint lens[4] = { n1, n2, n3, n4 };
	char s[64];
	jstr(e, id, s, sizeof s);
	pthread_mutex_lock(&mu);
	int c = find_cam(s);
	pthread_mutex_unlock(&mu);
	if (c < 0) return ER_WRONG_ID;
	for (int i = 0; i < 4; i++) {
		if (!bufs[i]) continue;
		int n = (*e)->GetArrayLength(e, bufs[i]);
		if (lens[i] < n) n = lens[i];
		int len = (int)strlen(names[i]) + 1;
		if (n > 0) (*e)->SetByteArrayRegion(e, bufs[i], 0, len < n ? len : n, (const jbyte *)names[i]);
		if (n > 0 && len > n) (*e)->SetByteArrayRegion(e, bufs[i], n - 1, 1, (const jbyte *)"");
	}
	return 0;
}

JNIEXPORT jlong JNICALL FN(GetIPFrom)(JNIEnv *e, jclass k, jstring host)
{
	char s[256];
	jstr(e, host, s, sizeof s);
	in_addr_t a = inet_addr(s);
	if (!*s) return 0;
	return (jlong)(unsigned)(a != INADDR_NONE ? a : inet_addr("203.0.113.80"));   /* no DNS here */
}

JNIEXPORT jint JNICALL FN(GetDeviceStatus)(JNIEnv *e, jclass k, jstring devId, jstring devPw,
		jstring serv1, jstring serv2, jint timeout, jobject status)
{
	char a[64], b[64], id[130];
	jstr(e, devId, a, sizeof a);
	jstr(e, devPw, b, sizeof b);
	snprintf(id, sizeof id, "%s%s", a, b);
	pthread_mutex_lock(&mu);
	int c = find_cam(id), online = c >= 0 && cams[c].online, mode = c >= 0 ? cams[c].mode : 0;
	pthread_mutex_unlock(&mu);
	if (c < 0) return ER_WRONG_ID;
	if (!online) return ER_TIMEOUT;
	if (!status) return 0;
	set_bytes(e, status, "sDevID", id, 8, 20);
	jclass sc = (*e)->GetObjectClass(e, status);
	(*e)->SetLongField(e, status, (*e)->GetFieldID(e, sc, "LoginTime", "J"), 0);
	set_int(e, status, "NAT_type", mode);
	set_int(e, status, "FVersion", FIRMWARE);
	return 0;
}

JNIEXPORT jobjectArray JNICALL FN(GetAllDevicesInLAN)(JNIEnv *e, jclass k, jintArray num, jlong timeout)
{
	unsigned char recs[MAX_CAMS][REC_SIZE];
	char ids[MAX_CAMS][17];
	int n = 0;
	pthread_mutex_lock(&mu);
	ensure_loaded();
	for (int i = 0; i < ncams; i++)
		if (cams[i].mode == M_LAN && cams[i].online) {
			memcpy(recs[n], cams[i].rec, REC_SIZE);
			memcpy(ids[n++], cams[i].id, 17);
		}
	pthread_mutex_unlock(&mu);

	jclass cls = (*e)->FindClass(e, "com/tutk/mjpeg/P2PMJ_DEVICEINFO");
	if (!cls) return NULL;
	jmethodID init = (*e)->GetMethodID(e, cls, "<init>", "()V");
	jobjectArray arr = (*e)->NewObjectArray(e, n, cls, NULL);
	for (int i = 0; i < n; i++) {
		const unsigned char *r = recs[i];
		char ip[16], mac[18];
		unsigned char fw = FIRMWARE;
		snprintf(ip, sizeof ip, "%d.%d.%d.%d", r[8], r[9], r[10], r[11]);
		snprintf(mac, sizeof mac, "%02X:%02X:%02X:%02X:%02X:%02X", r[0], r[1], r[2], r[3], r[4], r[5]);
		jobject o = (*e)->NewObject(e, cls, init);
		set_bytes(e, o, "strDevId", ids[i], 8, 9);
		set_bytes(e, o, "strDevPw", ids[i] + 8, 8, 9);
		set_bytes(e, o, "ipInLAN", ip, (int)strlen(ip), 16);
		set_bytes(e, o, "mac", mac, (int)strlen(mac), 18);
		set_bytes(e, o, "firmVer", &fw, 1, 1);
		set_int(e, o, "udpPort", r[37] << 8 | r[38]);
		set_int(e, o, "httpPort", r[6] << 8 | r[7]);
		(*e)->SetObjectArrayElement(e, arr, i, o);
		(*e)->DeleteLocalRef(e, o);
	}
	if (num && (*e)->GetArrayLength(e, num) > 0)
		(*e)->SetIntArrayRegion(e, num, 0, 1, &n);
	return arr;
}

JNIEXPORT void JNICALL FN(FreeAllDevicesInLAN)(JNIEnv *e, jclass k) {}

JNIEXPORT jint JNICALL FN(ConnectDevice)(JNIEnv *e, jclass k, jstring id, jstring p2p1,
		jstring relay1, jstring p2p2, jstring relay2, jint t1, jint t2)
{
	char s[64];
	int ret = ER_WRONG_ID;
	jstr(e, id, s, sizeof s);
	pthread_mutex_lock(&mu);
	int c = find_cam(s);
	if (c >= 0 && cams[c].online) {
		ret = ER_REACH_CONN_NUM;
		for (int i = 0; i < MAX_CONNS; i++)
			if (!conns[i].used && !conns[i].vid) {
				conns[i] = (conn_t){ .used = 1, .cam = c,
					.mode = !p2p1 && !p2p2 ? M_RLY : cams[c].mode };   /* no P2P servers: relay */
				ret = i;
				break;
			}
	}
	pthread_mutex_unlock(&mu);
	return ret;
}

JNIEXPORT void JNICALL FN(DisconnectDevice)(JNIEnv *e, jclass k, jint conn)
{
	pthread_mutex_lock(&mu);
	conn_t *c = get_conn(conn);
	if (c) { c->used = 0; c->authed = 0; stop_video(c); }
	pthread_mutex_unlock(&mu);
}

JNIEXPORT jint JNICALL FN(GetConnInfo)(JNIEnv *e, jclass k, jint conn, jobject info)
{
	char ip[16];
	int port;
	pthread_mutex_lock(&mu);
	conn_t *c = get_conn(conn);
	int mode = c ? c->mode : 0;
	if (c && mode == M_LAN) {
		const unsigned char *r = cams[c->cam].rec;
		snprintf(ip, sizeof ip, "%d.%d.%d.%d", r[8], r[9], r[10], r[11]);
		port = r[37] << 8 | r[38];
	} else if (c && mode == M_P2P) {
		snprintf(ip, sizeof ip, "203.0.113.%d", 20 + (c->cam & 63));
		port = 41000 + c->cam;
	} else {
		snprintf(ip, sizeof ip, "198.51.100.7");
		port = 5000;
	}
	pthread_mutex_unlock(&mu);
	if (!c) return ER_INVALID_CONN;
	if (!info) return ER_PARAM;
	(*e)->SetByteField(e, info, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, info), "mode", "B"), (jbyte)mode);
	set_int(e, info, "nRemotePort", port);
	set_bytes(e, info, "sRemoteIP", ip, (int)strlen(ip), 16);
	return 0;
}

JNIEXPORT jint JNICALL FN(Authorize)(JNIEnv *e, jclass k, jint conn, jbyteArray rns, jstring pw, jint timeout)
{
	char given[256], want[PW_MAX + 1];
	jstr(e, pw, given, sizeof given);
	pthread_mutex_lock(&mu);
	conn_t *c = get_conn(conn);
	int ret = ER_INVALID_CONN;
	if (c) {
		rec_password(cams[c->cam].rec, want);
		c->authed = !strcmp(given, want);
		ret = c->authed ? 0 : ER_FAIL_AUTH;
	}
	pthread_mutex_unlock(&mu);
	return ret;
}

JNIEXPORT jint JNICALL FN(StartVideo)(JNIEnv *e, jclass k, jint conn, jint port, jlong timeout)
{
	pthread_mutex_lock(&mu);
	conn_t *c = get_conn(conn);
	int ret = 0;
	if (c) stop_video(c);              /* a second start restarts the stream */
	if (!(c = get_conn(conn))) ret = ER_INVALID_CONN;
	else if (!c->authed) ret = ER_NEED_AUTH;
	else {
		struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(port) };
		a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
		int fd = socket(AF_INET, SOCK_STREAM, 0);
		session_t *s = fd < 0 ? NULL : calloc(1, sizeof *s);
		if (!s) ret = ER_SOCKET;
		else if (connect(fd, (struct sockaddr *)&a, sizeof a) < 0) ret = ER_LOCAL_CONN;
		else {
			*s = (session_t){ .cam = c->cam, .fd = fd, .live = 1 };
			if (pthread_create(&s->th, NULL, video_thread, s)) ret = ER_THREAD;
			else c->vid = s;
		}
		if (ret && fd >= 0) close(fd);
		if (ret) free(s);
	}
	pthread_mutex_unlock(&mu);
	return ret;
}

JNIEXPORT void JNICALL FN(StopVideo)(JNIEnv *e, jclass k, jint conn)
{
	pthread_mutex_lock(&mu);
	conn_t *c = get_conn(conn);
	if (c) stop_video(c);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT jint JNICALL FN(Upgrade)(JNIEnv *e, jclass k, jstring path, jobject info)
{
	char p[1024];
	jstr(e, path, p, sizeof p);
	FILE *f = fopen(p, "rb");
	if (!f) return ER_OPEN_FILE;
	fclose(f);
	return 0;
}

JNIEXPORT jint JNICALL FN(SendCmmd)(JNIEnv *e, jclass k, jint conn, jstring url)
{
	char u[512], msg[700], id[17] = "";
	unsigned op, arg;
	jstr(e, url, u, sizeof u);
	pthread_mutex_lock(&mu);
	conn_t *c = get_conn(conn);
	int ret = !c ? ER_INVALID_CONN : !c->authed ? ER_NEED_AUTH : 0;
	const char *p = strstr(u, "cmmd=");
	if (!ret && p && sscanf(p + 5, "%2x%2x", &op, &arg) == 2) {
		unsigned char *r = cams[c->cam].rec;
		if (op == 0x18) r[45] = (r[45] & ~0xC0) | (arg == 2 ? 0x80 : arg == 1 ? 0x40 : 0);   /* resolution */
		if (op == 0x13) r[43] = arg;                                                      /* compression */
		if (op == 0x1D) r[45] = arg ? r[45] | 0x08 : r[45] & ~0x08;                       /* enhance night */
		if (op == 0x1E) r[45] = arg ? r[45] | 0x20 : r[45] & ~0x20;                       /* outdoor */
	}
	if (c) memcpy(id, cams[c->cam].id, 17);
	pthread_mutex_unlock(&mu);
	snprintf(msg, sizeof msg, "p2pmj SendCmmd conn=%d camera=%s url=\"%s\" -> %d", conn, id, u, ret);
	say(e, msg);
	return ret;
}

JNIEXPORT jint JNICALL FN(GetDevParameter)(JNIEnv *e, jclass k, jint conn, jbyteArray buf, jint size, jint timeout)
{
	unsigned char r[REC_SIZE];
	pthread_mutex_lock(&mu);
	conn_t *c = get_conn(conn);
	int ret = !c ? ER_INVALID_CONN : !c->authed ? ER_NEED_AUTH : !buf ? ER_PARAM : 0;
	if (!ret) memcpy(r, cams[c->cam].rec, REC_SIZE);
	pthread_mutex_unlock(&mu);
	if (ret) return ret;
	int n = (*e)->GetArrayLength(e, buf);
	if (size < n) n = size;
	if (n > REC_SIZE) n = REC_SIZE;
	if (n > 0) (*e)->SetByteArrayRegion(e, buf, 0, n, (const jbyte *)r);
	return 0;
}

JNIEXPORT jint JNICALL FN(SetDevParameter)(JNIEnv *e, jclass k, jint conn, jbyteArray buf, jint len)
{
	unsigned char r[REC_SIZE];
	char pw[PW_MAX + 1], msg[400], id[17] = "";
	if (!buf || len != REC_SIZE || (*e)->GetArrayLength(e, buf) < REC_SIZE) return ER_PARAM;
	(*e)->GetByteArrayRegion(e, buf, 0, REC_SIZE, (jbyte *)r);
	pthread_mutex_lock(&mu);
	conn_t *c = get_conn(conn);
	int ret = !c ? ER_INVALID_CONN : !c->authed ? ER_NEED_AUTH : 0;
	if (c) memcpy(id, cams[c->cam].id, 17);
	if (!ret) memcpy(cams[c->cam].rec, r, REC_SIZE);
	pthread_mutex_unlock(&mu);
	rec_password(r, pw);
	snprintf(msg, sizeof msg, "p2pmj SetDevParameter conn=%d camera=%s password=\"%s\" resolution=%s "
		"compression=0x%02X freq=%s view=%s night=%s mac=%02X:%02X:%02X:%02X:%02X:%02X -> %d",
		conn, id, pw, r[45] & 0x80 ? "640" : r[45] & 0x40 ? "320" : "160", r[43],
		r[45] & 0x10 ? "60Hz" : "50Hz", r[45] & 0x20 ? "outdoor" : "indoor", r[45] & 0x08 ? "on" : "off",
		r[0], r[1], r[2], r[3], r[4], r[5], ret);
	say(e, msg);
	return ret;
}
