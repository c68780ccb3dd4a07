/*
 * Stand-in for the device's native FOTA library "dprw" (a device part, not rebuilt here).
 * The delta partition is a folder: $DPRW_DIR, default /cache/dprw. It holds "delta" (the
 * delta, then any split file after it), "flag" (the update flag) and auth/<key> (two lines:
 * name, secret). Built by the Maven build with gcc and loaded by com.fensario.JNIFOTA.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define DP_BLOCK_SIZE (512L * 0x400)
#define DP_MAX_BLOCK 47
#define DP_FLAG_TODO 2
#define DP_FLAG_FAIL 0

static void dp_path(char *out, size_t size, const char *name)
{
	const char *dir = getenv("DPRW_DIR");
	snprintf(out, size, "%s/%s", dir && *dir ? dir : "/cache/dprw", name);
}

static void dp_mkdirs(const char *file)
{
	char tmp[4096];
	snprintf(tmp, sizeof(tmp), "%s", file);
	for (char *p = tmp + 1; *p; p++) {
		if (*p == '/') {
			*p = 0;
			mkdir(tmp, 0755);
			*p = '/';
		}
	}
}

/* Size of a file, 0 for none or an empty path, -1 when it can't be read */
static long dp_size(JNIEnv *env, jstring jpath)
{
	struct stat st;
	long size = 0;
	if (jpath == NULL)
		return 0;
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	if (*path)
		size = stat(path, &st) == 0 ? (long) st.st_size : -1;
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return size;
}

static int dp_fits(JNIEnv *env, jstring delta, jstring split)
{
	long d = dp_size(env, delta), s = dp_size(env, split);
	return d > 0 && s >= 0 && d + s <= DP_MAX_BLOCK * DP_BLOCK_SIZE;
}

static long dp_append(JNIEnv *env, FILE *out, jstring jpath)
{
	char buf[65536];
	size_t n;
	long total = 0;
	if (jpath == NULL)
		return 0;
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	FILE *in = *path ? fopen(path, "rb") : NULL;
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (in == NULL)
		return 0;
	while ((n = fread(buf, 1, sizeof(buf), in)) > 0)
		total += (long) fwrite(buf, 1, n, out);
	fclose(in);
	return total;
}

static jlong dp_write(JNIEnv *env, jstring delta, jstring split)
{
	char path[4096];
	if (!dp_fits(env, delta, split))
		return -1;
	dp_path(path, sizeof(path), "delta");
	dp_mkdirs(path);
	FILE *out = fopen(path, "wb");
	if (out == NULL)
		return -1;
	long total = dp_append(env, out, delta);
	total += dp_append(env, out, split);
	fclose(out);
	return total;
}

JNIEXPORT jlong JNICALL Java_com_fensario_JNIFOTA_FOTA_1WriteDelta__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(
	JNIEnv *env, jclass cls, jstring delta, jstring split, jstring locale)
{
	return dp_write(env, delta, split);
}

JNIEXPORT jlong JNICALL Java_com_fensario_JNIFOTA_FOTA_1WriteDelta__Ljava_lang_String_2Ljava_lang_String_2(
	JNIEnv *env, jclass cls, jstring delta, jstring split)
{
	return dp_write(env, delta, split);
}

JNIEXPORT jlong JNICALL Java_com_fensario_JNIFOTA_FOTA_1WriteDelta__Ljava_lang_String_2(
	JNIEnv *env, jclass cls, jstring delta)
{
	return dp_write(env, delta, NULL);
}

JNIEXPORT jlong JNICALL Java_com_fensario_JNIFOTA_FOTA_1Preconfig(JNIEnv *env, jclass cls, jstring delta, jstring split)
{
	return dp_fits(env, delta, split) ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_fensario_JNIFOTA_FOTA_1WriteFlag(JNIEnv *env, jclass cls)
{
	char path[4096];
	dp_path(path, sizeof(path), "flag");
	dp_mkdirs(path);
	FILE *f = fopen(path, "w");
	if (f == NULL)
		return -1;
	fprintf(f, "%d\n", DP_FLAG_TODO);
	fclose(f);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_fensario_JNIFOTA_FOTA_1ReadFlag(JNIEnv *env, jclass cls)
{
	char path[4096];
	int flag = DP_FLAG_FAIL;
	dp_path(path, sizeof(path), "flag");
	FILE *f = fopen(path, "r");
	if (f == NULL)
		return DP_FLAG_FAIL;
	if (fscanf(f, "%d", &flag) != 1)
		flag = DP_FLAG_FAIL;
	fclose(f);
	return flag;
}

JNIEXPORT jint JNICALL Java_com_fensario_JNIFOTA_FOTA_1EraseDelta(JNIEnv *env, jclass cls)
{
	char path[4096];
	dp_path(path, sizeof(path), "delta");
	return remove(path) == 0 ? 0 : -1;
}

/* Line 1 (name) or 2 (secret) of auth/<key>; empty when there is none */
static jstring dp_auth_line(JNIEnv *env, jstring jkey, int line)
{
	char name[4096], path[4096], buf[1024] = "";
	const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
	snprintf(name, sizeof(name), "auth/%s", key);
	(*env)->ReleaseStringUTFChars(env, jkey, key);
	dp_path(path, sizeof(path), name);
	FILE *f = fopen(path, "r");
	if (f != NULL) {
		for (int i = 0; i < line; i++) {
			if (fgets(buf, sizeof(buf), f) == NULL) {
				buf[0] = 0;
				break;
			}
		}
		fclose(f);
	}
	buf[strcspn(buf, "\r\n")] = 0;
	return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL Java_com_fensario_JNIFOTA_FOTA_1GetAuthName(JNIEnv *env, jclass cls, jstring key)
{
	return dp_auth_line(env, key, 1);
}

JNIEXPORT jstring JNICALL Java_com_fensario_JNIFOTA_FOTA_1GetAuthSecret(JNIEnv *env, jclass cls, jstring key)
{
	return dp_auth_line(env, key, 2);
}
