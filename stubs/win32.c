/*
 * Stand-in for the Windows libraries kernel32, hid and setupapi and for the InpOut32 port driver, so
 * that AlertUSB's own JNA calls run unchanged on Linux. The build compiles this one file into
 * target/stubs/libkernel32.so, libhid.so, libsetupapi.so and libInpOut32.so; it never goes into
 * AlertUSB.jar. Strings are wchar_t (4 bytes here), as JNA's UNICODE mapper passes them, and a Java
 * char[] is 16-bit units. The state is read from the environment at each call:
 *   STUB_DRIVES  the drive table, e.g. "C:3:500000 E:2:16000 F:5": letter:type[:bytes], type 2 is
 *                removable, 3 fixed, 5 CD-ROM; a drive without bytes holds no medium
 *   STUB_HID     the plugged-in HID devices, e.g. "1352:0121:65": vendor:product (hex):report length
 *   STUB_INPOUT  "open" when the InpOut32 driver is open
 *   STUB_LOG     the file that gets a line for each thing that reaches a device (standard error if unset)
 * Output reports written to a device are read back from it, and so are feature reports. The last
 * error lives in errno, which the four libraries share.
 */
#include <ctype.h>
#include <errno.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <wchar.h>

#define INVALID_HANDLE ((void *) (intptr_t) -1)
#define HANDLE_BASE 0x1000
#define MAX_DEVICES 16
#define MAX_REPORT 1024

struct guid { uint32_t d1; uint16_t d2, d3; uint8_t d4[8]; };
struct device { unsigned vid, pid; int len; };
struct report { int len; uint8_t data[MAX_REPORT]; };

static const struct guid hid_guid = { 0x4D1E55B2, 0xF16F, 0x11CF, { 0x88, 0xCB, 0x00, 0x11, 0x11, 0x00, 0x00, 0x30 } };
static int hid_set, other_set, preparsed[MAX_DEVICES];
static struct report output[MAX_DEVICES], feature[MAX_DEVICES];
static uint8_t ports[0x10000];

static void say(const char *fmt, ...)
{
	const char *name = getenv("STUB_LOG");
	FILE *f = name ? fopen(name, "a") : stderr;
	va_list ap;
	if (!f)
		return;
	va_start(ap, fmt);
	vfprintf(f, fmt, ap);
	va_end(ap);
	fputc('\n', f);
	if (f == stderr)
		fflush(f);
	else
		fclose(f);
}

static void say_bytes(const char *what, const struct device *d, const uint8_t *buf, int len)
{
	char hex[3 * MAX_REPORT + 1] = "";
	int i;
	for (i = 0; i < len && i < MAX_REPORT; i++)
		sprintf(hex + 3 * i, " %02x", buf[i]);
	say("%s %04x:%04x %d%s", what, d->vid, d->pid, len, hex);
}

/* The drive table; returns how many drives it lists. */
static int drives(char *letters, int *types, long long *sizes)
{
	const char *s = getenv("STUB_DRIVES");
	int n = 0, used;
	char *end;
	while (s && n < 26 && sscanf(s, " %c:%d%n", &letters[n], &types[n], &used) == 2) {
		s += used;
		sizes[n] = 0;
		if (*s == ':') {
			sizes[n] = strtoll(s + 1, &end, 10);
			s = end;
		}
		letters[n] = toupper((unsigned char) letters[n]);
		n++;
	}
	return n;
}

/* The index of root's drive in the table, or -1 (with the last error set). */
static int drive(const wchar_t *root, int *type, long long *size)
{
	char letters[26];
	int types[26], i, n;
	long long sizes[26];
	n = drives(letters, types, sizes);
	for (i = 0; root && i < n; i++)
		if (letters[i] == toupper(root[0])) {
			*type = types[i];
			*size = sizes[i];
			return i;
		}
	errno = 3; /* ERROR_PATH_NOT_FOUND */
	return -1;
}

static int devices(struct device *d)
{
	const char *s = getenv("STUB_HID");
	int n = 0, used;
	while (s && n < MAX_DEVICES && sscanf(s, " %x:%x:%d%n", &d[n].vid, &d[n].pid, &d[n].len, &used) == 3) {
		s += used;
		n++;
	}
	return n;
}

static void device_path(int i, const struct device *d, char *path)
{
	sprintf(path, "\\\\?\\hid#vid_%04x&pid_%04x#%d", d->vid, d->pid, i);
}

/* The device index that a handle or index stands for, or -1 when it is not plugged in. */
static int device(intptr_t i, struct device *d)
{
	struct device all[MAX_DEVICES];
	if (i < 0 || i >= devices(all)) {
		errno = 6; /* ERROR_INVALID_HANDLE */
		return -1;
	}
	*d = all[i];
	return i;
}

#define HANDLE_DEVICE(h, d) device((intptr_t) (h) - HANDLE_BASE, d)

/* kernel32 */

uint32_t GetLogicalDriveStringsW(uint32_t size, uint16_t *buf)
{
	char letters[26];
	int types[26], i;
	long long sizes[26];
	int n = drives(letters, types, sizes);
	uint32_t need = 4 * n + 1;
	if (n == 0)
		return 0;
	if (!buf || size < need)
		return need;
	for (i = 0; i < n; i++) {
		buf[4 * i] = letters[i];
		buf[4 * i + 1] = ':';
		buf[4 * i + 2] = '\\';
		buf[4 * i + 3] = 0;
	}
	buf[4 * n] = 0;
	return need - 1;
}

uint32_t GetDriveTypeW(const wchar_t *root)
{
	int type;
	long long size;
	return drive(root, &type, &size) < 0 ? 1 /* DRIVE_NO_ROOT_DIR */ : type;
}

int GetDiskFreeSpaceExW(const wchar_t *root, uint64_t *available, uint64_t *total, uint64_t *free)
{
	int type;
	long long size;
	if (drive(root, &type, &size) < 0)
		return 0;
	if (size <= 0) {
		errno = 21; /* ERROR_NOT_READY */
		return 0;
	}
	if (available)
		*available = size;
	if (total)
		*total = size;
	if (free)
		*free = size;
	return 1;
}

int Beep(uint32_t freq, uint32_t msec)
{
	say("kernel32 Beep %u %u", freq, msec);
	usleep(msec * 1000);
	return 1;
}

void Sleep(uint32_t msec)
{
	say("kernel32 Sleep %u", msec);
	usleep(msec * 1000);
}

void *CreateFileW(const wchar_t *name, uint32_t access, uint32_t share, void *security, uint32_t creation,
		uint32_t flags, void *template)
{
	struct device all[MAX_DEVICES];
	char path[64];
	int i, k, n = devices(all);
	for (i = 0; name && i < n; i++) {
		device_path(i, &all[i], path);
		for (k = 0; path[k] && name[k] == (wchar_t) path[k]; k++)
			;
		if (!path[k] && !name[k])
			return (void *) (intptr_t) (HANDLE_BASE + i);
	}
	errno = 2; /* ERROR_FILE_NOT_FOUND */
	return INVALID_HANDLE;
}

int CloseHandle(void *handle)
{
	struct device d;
	return HANDLE_DEVICE(handle, &d) >= 0;
}

int WriteFile(void *handle, const uint8_t *buf, uint32_t len, uint32_t *written, void *overlapped)
{
	struct device d;
	int i = HANDLE_DEVICE(handle, &d);
	if (i < 0)
		return 0;
	say_bytes("kernel32 WriteFile", &d, buf, len);
	output[i].len = len < MAX_REPORT ? len : MAX_REPORT;
	memcpy(output[i].data, buf, output[i].len);
	if (written)
		*written = len;
	return 1;
}

int ReadFile(void *handle, uint8_t *buf, uint32_t len, uint32_t *read, void *overlapped)
{
	struct device d;
	int i = HANDLE_DEVICE(handle, &d), n;
	if (i < 0)
		return 0;
	n = (int) len < d.len ? (int) len : d.len;
	memset(buf, 0, n);
	memcpy(buf, output[i].data, output[i].len < n ? output[i].len : n);
	say_bytes("kernel32 ReadFile", &d, buf, n);
	if (read)
		*read = n;
	return 1;
}

uint32_t GetLastError(void)
{
	return errno;
}

uint32_t FormatMessageW(uint32_t flags, const void *source, uint32_t code, uint32_t language, wchar_t **buffer,
		uint32_t size, void *arguments)
{
	char text[64];
	size_t i, n;
	switch (code) {
	case 2: strcpy(text, "The system cannot find the file specified."); break;
	case 3: strcpy(text, "The system cannot find the path specified."); break;
	case 6: strcpy(text, "The handle is invalid."); break;
	case 21: strcpy(text, "The device is not ready."); break;
	case 122: strcpy(text, "The data area passed to a system call is too small."); break;
	case 259: strcpy(text, "No more data is available."); break;
	default: sprintf(text, "Error %u.", code);
	}
	n = strlen(text);
	*buffer = malloc((n + 1) * sizeof(wchar_t));
	for (i = 0; i <= n; i++)
		(*buffer)[i] = text[i];
	return n;
}

void *LocalFree(void *memory)
{
	free(memory);
	return NULL;
}

/* hid */

void HidD_GetHidGuid(struct guid *guid)
{
	*guid = hid_guid;
}

int HidD_GetAttributes(void *handle, uint16_t *attributes)
{
	struct device d;
	if (HANDLE_DEVICE(handle, &d) < 0)
		return 0;
	attributes[2] = d.vid; /* after the 4-byte Size */
	attributes[3] = d.pid;
	attributes[4] = 1;
	return 1;
}

int HidD_GetPreparsedData(void *handle, int **data)
{
	struct device d;
	int i = HANDLE_DEVICE(handle, &d);
	if (i < 0)
		return 0;
	preparsed[i] = i;
	*data = &preparsed[i];
	return 1;
}

uint32_t HidP_GetCaps(int *data, uint16_t *caps)
{
	struct device d;
	if (!data || device(*data, &d) < 0)
		return 0xC0110001; /* HIDP_STATUS_INVALID_PREPARSED_DATA */
	memset(caps, 0, 32 * sizeof(uint16_t));
	caps[0] = 1;
	caps[1] = 0xFF00;
	caps[2] = caps[3] = caps[4] = d.len;
	return 0x00110000; /* HIDP_STATUS_SUCCESS */
}

int HidD_FreePreparsedData(int *data)
{
	return data != NULL;
}

int HidD_SetFeature(void *handle, const uint8_t *buf, uint32_t len)
{
	struct device d;
	int i = HANDLE_DEVICE(handle, &d);
	if (i < 0)
		return 0;
	say_bytes("hid SetFeature", &d, buf, len);
	feature[i].len = len < MAX_REPORT ? len : MAX_REPORT;
	memcpy(feature[i].data, buf, feature[i].len);
	return 1;
}

int HidD_GetFeature(void *handle, uint8_t *buf, uint32_t len)
{
	struct device d;
	int i = HANDLE_DEVICE(handle, &d);
	if (i < 0)
		return 0;
	memset(buf, 0, len);
	memcpy(buf, feature[i].data, feature[i].len < (int) len ? feature[i].len : (int) len);
	say_bytes("hid GetFeature", &d, buf, len);
	return 1;
}

/* setupapi */

struct interface_data { uint32_t size; struct guid guid; uint32_t flags; uintptr_t reserved; };

void *SetupDiGetClassDevsW(const struct guid *guid, const wchar_t *enumerator, void *parent, uint32_t flags)
{
	return guid && !memcmp(guid, &hid_guid, sizeof hid_guid) ? &hid_set : &other_set;
}

int SetupDiEnumDeviceInterfaces(void *set, void *info, const struct guid *guid, uint32_t index,
		struct interface_data *data)
{
	struct device d;
	if (data->size != sizeof *data) { /* Windows refuses a cbSize of another word size */
		errno = 1784; /* ERROR_INVALID_USER_BUFFER */
		return 0;
	}
	if (set != &hid_set || device(index, &d) < 0) {
		errno = 259; /* ERROR_NO_MORE_ITEMS */
		return 0;
	}
	data->guid = *guid;
	data->flags = 1; /* SPINT_ACTIVE */
	data->reserved = index;
	return 1;
}

int SetupDiGetDeviceInterfaceDetailW(void *set, const struct interface_data *data, uint8_t *detail, uint32_t size,
		uint32_t *required, void *info)
{
	struct device d;
	char path[64];
	wchar_t *out;
	uint32_t need, k;
	if (device(data->reserved, &d) < 0)
		return 0;
	device_path(data->reserved, &d, path);
	need = 4 + (strlen(path) + 1) * sizeof(wchar_t);
	if (required)
		*required = need;
	if (!detail || size < need) {
		errno = 122; /* ERROR_INSUFFICIENT_BUFFER */
		return 0;
	}
	out = (wchar_t *) (detail + 4); /* the path follows the 4-byte cbSize */
	for (k = 0; k <= strlen(path); k++)
		out[k] = path[k];
	return 1;
}

int SetupDiDestroyDeviceInfoList(void *set)
{
	return 1;
}

/* InpOut32 */

int IsInpOutDriverOpen(void)
{
	const char *s = getenv("STUB_INPOUT");
	return s && !strcmp(s, "open");
}

int IsXP64Bit(void)
{
	return 0; /* this is no 64-bit Windows XP */
}

void Out32(uint16_t port, uint16_t data)
{
	say("InpOut32 Out32 0x%02x 0x%02x", port, data);
	ports[port] = data;
}

uint16_t Inp32(uint16_t port)
{
	say("InpOut32 Inp32 0x%02x 0x%02x", port, ports[port]);
	return ports[port];
}
