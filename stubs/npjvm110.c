/*
 * Stand-in for the browser's side of the plug-in: the native library NPJVM110 that the plug-in's
 * classes call back into. URLs are fetched with libcurl; a page's PARAM tags come from the browser
 * stand-in (browser/Browser.java); status, document and resize requests are printed to standard
 * output, one line each, with the applet's ref.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <curl/curl.h>

#define MAX_CONNECTIONS 1024

/* One fetched URL, by ref: the body and what the server said of it. */
struct connection {
    char *data;
    size_t size, pos;
    char *type;
    jlong lastModified;
    int closed, finalized;
};

static struct connection *connections[MAX_CONNECTIONS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* One PARAM of applet ref. */
struct param {
    int ref;
    char *name, *value;
    struct param *next;
};

static struct param *params;

static void print(int ref, const char *format, ...)
{
    va_list args;
    va_start(args, format);
    pthread_mutex_lock(&lock);
    printf("applet %d: ", ref);
    vprintf(format, args);
    printf("\n");
    fflush(stdout);
    pthread_mutex_unlock(&lock);
    va_end(args);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    curl_global_init(CURL_GLOBAL_DEFAULT);
    return JNI_VERSION_1_8;
}

static size_t store(char *chunk, size_t size, size_t count, void *user)
{
    struct connection *c = user;
    char *data = realloc(c->data, c->size + size * count);
    if (!data)
        return 0;
    memcpy(data + c->size, chunk, size * count);
    c->data = data;
    c->size += size * count;
    return size * count;
}

static void release(struct connection *c)
{
    free(c->data);
    free(c->type);
    free(c);
}

/* The connection of ref, or NULL after throwing IOException when there is none (or, for a
 * stream, when it is closed). */
static struct connection *find(JNIEnv *env, jint ref, int stream)
{
    struct connection *c = ref > 0 && ref < MAX_CONNECTIONS ? connections[ref] : NULL;
    if (c && !(stream && c->closed))
        return c;
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"),
                     c ? "stream closed" : "not connected");
    return NULL;
}

/* A connection is freed once its URLConnection is finalized and its stream is closed. */
static void drop(jint ref, int finalized, int closed)
{
    pthread_mutex_lock(&lock);
    if (ref > 0 && ref < MAX_CONNECTIONS && connections[ref]) {
        connections[ref]->finalized |= finalized;
        connections[ref]->closed |= closed;
        if (connections[ref]->finalized && connections[ref]->closed) {
            release(connections[ref]);
            connections[ref] = NULL;
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL
Java_org_mozilla_os2_net_URLStreamHandlerFactory_mozSupportsProtocol(JNIEnv *env, jobject self,
                                                                      jstring protocol)
{
    const char *name = (*env)->GetStringUTFChars(env, protocol, NULL);
    const char *const *p;
    jboolean supported = JNI_FALSE;
    for (p = curl_version_info(CURLVERSION_NOW)->protocols; *p; p++)
        if (!strcasecmp(*p, name))
            supported = JNI_TRUE;
    (*env)->ReleaseStringUTFChars(env, protocol, name);
    return supported;
}

JNIEXPORT jint JNICALL
Java_org_mozilla_os2_net_URLConnection_mozConnect(JNIEnv *env, jobject self, jint handle,
                                                   jstring url, jboolean useCaches)
{
    const char *location = (*env)->GetStringUTFChars(env, url, NULL);
    struct connection *c = calloc(1, sizeof *c);
    CURL *curl = curl_easy_init();
    char *type = NULL;
    long filetime = -1;
    CURLcode result;
    int ref;

    curl_easy_setopt(curl, CURLOPT_URL, location);
    curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
    curl_easy_setopt(curl, CURLOPT_FAILONERROR, 1L);
    curl_easy_setopt(curl, CURLOPT_FOLLOWLOCATION, 1L);
    curl_easy_setopt(curl, CURLOPT_FILETIME, 1L);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, store);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, c);
    result = curl_easy_perform(curl);
    (*env)->ReleaseStringUTFChars(env, url, location);
    curl_easy_getinfo(curl, CURLINFO_CONTENT_TYPE, &type);
    curl_easy_getinfo(curl, CURLINFO_FILETIME, &filetime);
    c->type = type ? strdup(type) : NULL;
    c->lastModified = filetime > 0 ? (jlong) filetime * 1000 : 0;
    curl_easy_cleanup(curl);

    pthread_mutex_lock(&lock);
    for (ref = 1; ref < MAX_CONNECTIONS && connections[ref]; ref++)
        ;
    if (result != CURLE_OK || ref == MAX_CONNECTIONS) {
        release(c);
        ref = 0;
    } else {
        connections[ref] = c;
    }
    pthread_mutex_unlock(&lock);
    return ref;
}

JNIEXPORT jint JNICALL
Java_org_mozilla_os2_net_URLConnection_mozGetContentLength(JNIEnv *env, jobject self, jint ref)
{
    struct connection *c = find(env, ref, 0);
    return c ? (jint) c->size : -1;
}

JNIEXPORT jstring JNICALL
Java_org_mozilla_os2_net_URLConnection_mozGetContentType(JNIEnv *env, jobject self, jint ref)
{
    struct connection *c = find(env, ref, 0);
    return c && c->type ? (*env)->NewStringUTF(env, c->type) : NULL;
}

JNIEXPORT jlong JNICALL
Java_org_mozilla_os2_net_URLConnection_mozGetLastModified(JNIEnv *env, jobject self, jint ref)
{
    struct connection *c = find(env, ref, 0);
    return c ? c->lastModified : 0;
}

JNIEXPORT void JNICALL
Java_org_mozilla_os2_net_URLConnection_mozFinalize(JNIEnv *env, jobject self, jint ref)
{
    drop(ref, 1, 0);
}

JNIEXPORT jint JNICALL
Java_org_mozilla_os2_net_URLInputStream_mozRead__I(JNIEnv *env, jobject self, jint ref)
{
    struct connection *c = find(env, ref, 1);
    if (!c)
        return -1;
    return c->pos < c->size ? (unsigned char) c->data[c->pos++] : -1;
}

JNIEXPORT jint JNICALL
Java_org_mozilla_os2_net_URLInputStream_mozRead__I_3BII(JNIEnv *env, jobject self, jint ref,
                                                       jbyteArray b, jint off, jint len)
{
    struct connection *c = find(env, ref, 1);
    size_t count;
    if (!c)
        return -1;
    if (len == 0)
        return 0;
    if (c->pos == c->size)
        return -1;
    count = c->size - c->pos < (size_t) len ? c->size - c->pos : (size_t) len;
    (*env)->SetByteArrayRegion(env, b, off, count, (jbyte *) c->data + c->pos);
    c->pos += count;
    return count;
}

JNIEXPORT jint JNICALL
Java_org_mozilla_os2_net_URLInputStream_mozAvailable(JNIEnv *env, jobject self, jint ref)
{
    struct connection *c = find(env, ref, 1);
    return c ? (jint) (c->size - c->pos) : 0;
}

JNIEXPORT void JNICALL
Java_org_mozilla_os2_net_URLInputStream_mozClose(JNIEnv *env, jobject self, jint ref)
{
    if (find(env, ref, 0))
        drop(ref, 0, 1);
}

static char *copy(JNIEnv *env, jstring string)
{
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    char *copied = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return copied;
}

/* Called by the browser stand-in for each PARAM tag of applet ref. */
JNIEXPORT void JNICALL
Java_browser_Browser_mozSetParameter(JNIEnv *env, jclass cls, jint ref, jstring name,
                                     jstring value)
{
    struct param *p = malloc(sizeof *p);
    p->name = copy(env, name);
    p->value = copy(env, value);
    p->ref = ref;
    p->next = params;
    params = p;
}

JNIEXPORT jstring JNICALL
Java_org_mozilla_os2_applet_AppletStub_mozGetParameter(JNIEnv *env, jobject self, jint ref,
                                                       jstring name)
{
    const char *key = (*env)->GetStringUTFChars(env, name, NULL);
    struct param *p;
    for (p = params; p && (p->ref != ref || strcasecmp(p->name, key)); p = p->next)
        ;
    (*env)->ReleaseStringUTFChars(env, name, key);
    return p ? (*env)->NewStringUTF(env, p->value) : NULL;
}

JNIEXPORT void JNICALL
Java_org_mozilla_os2_applet_AppletStub_mozAppletResize(JNIEnv *env, jobject self, jint ref,
                                                       jint width, jint height)
{
    print(ref, "resize to %d x %d", (int) width, (int) height);
}

JNIEXPORT void JNICALL
Java_org_mozilla_os2_applet_AppletContext_mozShowStatus(JNIEnv *env, jobject self, jint ref,
                                                        jstring status)
{
    const char *text = (*env)->GetStringUTFChars(env, status, NULL);
    print(ref, "show status %s", text);
    (*env)->ReleaseStringUTFChars(env, status, text);
}

JNIEXPORT void JNICALL
Java_org_mozilla_os2_applet_AppletContext_mozShowDocument(JNIEnv *env, jobject self, jint ref,
                                                          jstring url, jstring target)
{
    const char *location = (*env)->GetStringUTFChars(env, url, NULL);
    const char *where = (*env)->GetStringUTFChars(env, target, NULL);
    print(ref, "show document %s in %s", location, where);
    (*env)->ReleaseStringUTFChars(env, url, location);
    (*env)->ReleaseStringUTFChars(env, target, where);
}
