/*
 * Gathers a debug report for the player and sends it to the bug report server. getDebugInfoZip
 * runs on its own worker thread and builds a temporary zip under one timestamped folder. The zip
 * holds info, cacheFilesInfo and stackTracesInfo as pretty JSON entries, plus a screenshot, the
 * log and monitor folders and recently used cache files, and the finished file goes to a
 * ZipCallback. The file helpers share one Set of archive paths, so no file path is written twice.
 * loginAndUploadZip posts credentials, keeps the session cookies and passes them to uploadZip,
 * which posts the zip as multipart form data and parses the reply into BugReportData.
 */
package com.evbetia.player.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.ContentCacheManager;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IDependenciesProvider;
import com.evbetia.player.app.conf.IEnvConf;
import com.evbetia.player.app.conf.IHardwareInfo;
import com.evbetia.player.app.conf.IPlayerInfo;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.Http;
import com.evbetia.player.model.update.UpdateThreadManager;
import com.evbetia.player.platform.IPlatform;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.IView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * This class is responsible for preparing debug information which must be sent to the debug server.
 */
public class DebugInfoUtil {

    /**
     * Built when the class loads, from the logger of AppContext.getInstance().
     */
    public static final ObjectLogger logger = new ObjectLogger(AppContext.getInstance().getLogger(), DebugInfoUtil.class.getName());
    /**
     * Pretty printing makes the JSON entries of the zip readable; the same instance also escapes
     * the login values and parses the upload reply.
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * 10 MiB, i.e. 10,485,760 bytes; a cache file larger than this is left out of the zip and not
     * counted toward the total.
     */
    public static final long MAXIMUM_CACHE_FILE_SIZE = 10 * 1024 * 1024;
    /**
     * 50 MiB cap on the sum of cache file bytes counted in getDebugInfoZip.
     */
    public static final long MAXIMUM_CACHE_TOTAL_SIZE = 50 * 1024 * 1024;
    /**
     * Suffixes of sidecar files that are copied next to each cached resource in the zip.
     */
    public static final List<String> ALLOWED_SUFFIXES;

    static {
        // The array is copied into an ArrayList because the fixed-size list from Arrays.asList
        // can't remove elements.
        List<String> allowedSuffixes = new ArrayList<>(Arrays.asList(ContentCacheManager.META_SUFFIXES));
        // do not allow debris files
        allowedSuffixes.remove(".part");
        // remove(Object) drops the first equal entry and does nothing if the suffix is absent.
        allowedSuffixes.remove(".tmp");
        // Wrapped read-only so callers can't change the suffix list shared by every report.
        ALLOWED_SUFFIXES = Collections.unmodifiableList(allowedSuffixes);
    }

    /**
     * Appended to the bug report base URL for the JSON login POST.
     */
    public static final String LOGIN_PAGE = "/api/auth/in";

    /**
     * Receives the finished zip on the worker thread of getDebugInfoZip; anything it throws is
     * caught there, logged and shown as a screen notification, and that method never deletes the
     * temp file itself.
     */
    public interface ZipCallback {

        void act(final File zipFile) throws Exception;
    }

    /**
     * Reply of the upload endpoint, filled by Gson from the JSON fields id and link.
     */
    public static class BugReportData {
        public String id;
        public String link;

        public String getId() {
            return id;
        }

        public String getLink() {
            return link;
        }
    }

    /**
     * Builds the top-level report map; LinkedHashMap keeps insertion order, so the keys appear in
     * info.json in the order they are put. Byte counts go through Strings.formatByteSize, so
     * memory and disk values are text, not numbers. The view is passed on to the hardware info for
     * its misc parameters.
     */
    public static Map<String, Object> info(IView view) {
        final IAppContext ctx = AppContext.getInstance();
        final IPlatform platform = Platform.INSTANCE;
        final Map<String, Object> result = new LinkedHashMap<>();
        final IPlayerInfo playerInfo = ctx.getPlayerInfo();
        final IHardwareInfo hardwareInfo = platform.getHardwareInfo();
        final Runtime runtime = Runtime.getRuntime();

        result.put("reportTime", Strings.formatFullDate(new Date()));
        result.put("playerName", playerInfo.getPlayerName());
        result.put("playerId", playerInfo.getPlayerId());
        result.put("playerVersion", playerInfo.getPlayerVersion());
        result.put("playerType", playerInfo.getPlayerType());
        result.put("playerBrand", playerInfo.getPlayerBrand());
        result.put("osName", playerInfo.getOsName());
        result.put("osVersion", playerInfo.getOsVersion());
        result.put("deviceName", playerInfo.getDeviceName());
        result.put("cpuCount", playerInfo.getCpuCount());
        result.put("addressInfo", playerInfo.getAddressInfo());
        result.put("macAddress", NetworkUtil.instance().getLocalIpAddress().second);
        result.put("miscOsParams", hardwareInfo.getMiscParameters(view));
        result.put("totalMemory", Strings.formatByteSize(hardwareInfo.getTotalMemory()));
        result.put("freeMemory", Strings.formatByteSize(hardwareInfo.getFreeMemory()));
        // Heap figures come from this JVM's Runtime, unlike the device-wide memory values above.
        result.put("totalHeap", Strings.formatByteSize(runtime.totalMemory()));
        result.put("freeHeap", Strings.formatByteSize(runtime.freeMemory()));
        final File storageDirectory = ctx.getStorageDirectory();
        result.put("diskTotalSpace", Strings.formatByteSize(storageDirectory.getTotalSpace()));
        result.put("diskFreeSpace", Strings.formatByteSize(storageDirectory.getFreeSpace()));
        result.put("storageDirectory", storageDirectory.getAbsolutePath());
        final IEnvConf envConf = ctx.getSharedStore().getEnvConf();
        result.put("preferences", envConf.getPreferences().getAll());
        result.put("configuration", envConf.getConfiguration().getAll());
        // Nested map of the reports directory, built by reportsInfo.
        result.put("reportsDirData", reportsInfo());
        result.put("systemInfo", playerInfo.getSystemInfo());
        result.put("webViewInfo", playerInfo.getWebViewInfo());
        // glInfo is only added when the player has GL details; its inner HashMap gives no fixed
        // key order.
        if (playerInfo.getGlInfo() != null) {
            final Map<String, Object> glMap = new HashMap<>();
            glMap.put("glVersion", playerInfo.getGlInfo().getGlVersion());
            glMap.put("glVendor", playerInfo.getGlInfo().getGlVendor());
            glMap.put("glRenderer", playerInfo.getGlInfo().getGlRenderer());
            glMap.put("glExtensions", playerInfo.getGlInfo().getGlExtensions());
            result.put("glInfo", glMap);
        }

        return result;
    }

    /**
     * Counts the files under storage/reports, recursively and of any extension, and records the
     * smallest and largest lastModified value in milliseconds.
     */
    public static Map<String, Object> reportsInfo() {
        final IAppContext ctx = AppContext.getInstance();

        final Map<String, Object> result = new LinkedHashMap<>();
        File reportsDir = new File(ctx.getStorageDirectory(), "reports");
        // Creates the directory when it is missing; if it is absent and can't be created, the map
        // is returned empty.
        if (!reportsDir.isDirectory() && !reportsDir.mkdir()) {
            return result;
        }
        Collection<File> files = FileUtils.listFiles(reportsDir, null, true);
        result.put("fileCount", files.size());
        if (!result.isEmpty()) {
            long earliestModification = Long.MAX_VALUE;
            long latestModification = Long.MIN_VALUE;
            for (File file : files) {
                long lastModified = file.lastModified();
                if (lastModified < earliestModification) {
                    earliestModification = lastModified;
                }
                if (lastModified > latestModification) {
                    latestModification = lastModified;
                }
            }
            result.put("earliestModification", earliestModification);
            result.put("latestModification", latestModification);
        }
        return result;
    }

    // used for debugging purposes
    public static List<Map<String, Object>> cacheFilesInfo() {
        // Lists each cached resource that has a sibling marker file ending in .accessed, e.g.
        // a/clip.mp4.accessed points to a/clip.mp4. The marker's mtime is reported as the access
        // time and the resource's own mtime as the modified time.
        final IDependenciesProvider ctx = AppContext.getInstance();

        final List<Map<String, Object>> result = new ArrayList<>();

        final File storageDirectory = ctx.getCacheManager().getContentCacheDir();
        final Collection<File> files = FileUtils.listFiles(storageDirectory, new String[]{"accessed"}, true);
        for (File f : files) {
            // The $ anchor strips only a trailing .accessed, leaving any earlier occurrence in the
            // name.
            final String resourceId = f.getName().replaceAll("\\.accessed$", "");
            final File file = new File(f.getParentFile(), resourceId);
            // Markers whose resource is missing or is a directory are skipped.
            if (!file.isFile()) {
                continue;
            }

            final Map<String, Object> fileMap = new LinkedHashMap<>();
            // Path relative to the cache directory, with backslashes turned into slashes so the
            // name reads the same on every OS.
            fileMap.put("name", file.toString().substring(storageDirectory.toString().length() + 1).replace('\\', '/'));
            fileMap.put("accessed", Strings.formatFullDate(new Date(f.lastModified())));
            fileMap.put("modified", Strings.formatFullDate(new Date(file.lastModified())));
            fileMap.put("size", Strings.formatByteSize(file.length()));

            result.add(fileMap);
        }

        return result;
    }

    public static List<Map<String, Object>> stackTracesInfo() {
        final Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
        final List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> stackTraceEntry : stackTraces.entrySet()) {
            final Map<String, Object> map = new LinkedHashMap<>();
            final Thread thread = stackTraceEntry.getKey();
            map.put("name", thread.getName());
            map.put("state", thread.getState());
            final List<String> frames = new ArrayList<>();
            for (StackTraceElement stackTraceElement : stackTraceEntry.getValue()) {
                String frame = stackTraceElement.getClassName() + "::" + stackTraceElement.getMethodName();
                // Line numbers of zero or below (unknown, or negative for native methods) are left
                // out of the frame text.
                if (stackTraceElement.getLineNumber() > 0) {
                    frame += " (line " + stackTraceElement.getLineNumber() + ")";
                }
                frames.add(frame);
            }
            // Threads reporting no frames get no stackTrace key at all.
            if (!frames.isEmpty()) {
                map.put("stackTrace", frames);
            }
            result.add(map);
        }
        return result;
    }

    /**
     * Relative path of file inside dir with forward slashes, e.g. dir /s/log and file
     * /s/log/a/b.txt give a/b.txt. It drops the first length(dir)+1 characters of the file path,
     * so the file must lie below dir.
     */
    public static String getPathInDir(final File dir, final File file) {
        return file.getAbsolutePath().substring(dir.getAbsolutePath().length() + 1).replace('\\', '/');
    }

    /**
     * Closes only the input; the output, often the zip stream, stays open for further entries.
     */
    public static void writeFileToOutputStream(final File file, final OutputStream os) throws IOException {
        try (InputStream is = new FileInputStream(file)) {
            IOUtils.copy(is, os);
        }
    }

    /**
     * Adds one file as a zip entry with its mtime and size. addedFiles records archive paths, so a
     * path seen before is logged and skipped rather than making ZipOutputStream throw on a
     * duplicate entry.
     */
    public static void writeFileToZip(final File file, final ZipOutputStream zos, final String pathInArchive, final Set<String> addedFiles) throws IOException {
        if (!addedFiles.add(pathInArchive)) {
            logger.debug("the file is already added to the zip: " + pathInArchive);
            return;
        }
        ZipEntry ze = new ZipEntry(pathInArchive);
        ze.setTime(file.lastModified());
        ze.setSize(file.length());
        zos.putNextEntry(ze);
        writeFileToOutputStream(file, zos);
        zos.closeEntry();
    }

    /**
     * Serializes data to pretty JSON in UTF-8 and stores it as one entry, with the size set from
     * the encoded byte count rather than the character count; these entries are not recorded in
     * the shared path set.
     */
    public static void writeJsonToZip(final Object data, final ZipOutputStream zos, final String pathInArchive) throws IOException {
        byte[] bytes = GSON.toJson(data).getBytes(Strings.UTF8);
        ZipEntry ze = new ZipEntry(pathInArchive);
        ze.setSize(bytes.length);
        zos.putNextEntry(ze);
        zos.write(bytes);
        zos.closeEntry();
    }

    /**
     * Returns at once; the report is built on a single-thread executor whose shutdown call lets
     * the submitted task finish and then ends the thread.
     */
    public static void getDebugInfoZip(final IView view, final ZipCallback callback) {
        ExecutorService threadExecutor = Executors.newSingleThreadExecutor(UpdateThreadManager.createThreadFactory("getDebugInfoZip", Thread.NORM_PRIORITY));
        threadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final IAppContext ctx = AppContext.getInstance();

                ctx.getLogger().info(this, "creating debug report");
                Platform.UI.showScreenNotification(view, "creating debug info zip, please wait...");
                try {
                    String folderName = Strings.getFileNameFromLabel(ctx.getPlayerInfo().getPlayerName(), 25, true);
                    // The folder name becomes the root of every entry: a shortened player name, an
                    // underscore, then the time pattern, which itself starts with an underscore.
                    // The trailing slash makes all entries nest under it.
                    folderName += "_" + FastDateFormat.getInstance("_dd_MM_yy__hh_mm_ss").format(System.currentTimeMillis()) + "/";
                    // The zip goes to a temp file named debugInfo…zip, which this code never
                    // deletes.
                    final File zipFile = File.createTempFile("debugInfo", ".zip");

                    try (FileOutputStream fos = new FileOutputStream(zipFile);
                         ZipOutputStream zos = new ZipOutputStream(fos)) {

                        // Archive paths written so far, shared by the log, monitor and cache steps
                        // to skip repeats.
                        final Set<String> files = new HashSet<>();

                        // write info.json
                        writeJsonToZip(info(view), zos, folderName + "info.json");
                        // write cacheFilesInfo.json
                        writeJsonToZip(cacheFilesInfo(), zos, folderName + "cacheFilesInfo.json");
                        // write stackTracesInfo.json
                        writeJsonToZip(stackTracesInfo(), zos, folderName + "stackTracesInfo.json");
                        // write screenshot.png
                        zos.putNextEntry(new ZipEntry(folderName + "screenshot.png"));
                        // The screenshot bytes are written straight into the open entry, so this
                        // entry has no preset size.
                        Platform.INSTANCE.getHardwareInfo().writeScreenshot(view, zos);
                        zos.closeEntry();
                        // save current logs
                        listFilesToZip(new File(ctx.getStorageDirectory(), "log"), zos, folderName, "logs/", files);
                        // Folders that don't exist are skipped by listFilesToZip.
                        listFilesToZip(new File(ctx.getStorageDirectory(), "monitor/info"), zos, folderName, "monitor/", files);
                        // save most recently used cache files, at most 10 MB each and 50 MB in total
                        final List<FileInfo> cacheFolders = new ArrayList<>();
                        // Cache resources are found through their .accessed markers, as in
                        // cacheFilesInfo, and the marker's mtime becomes the sort key.
                        File cacheDir = ctx.getCacheManager().getContentCacheDir();
                        Collection<File> accessFiles = FileUtils.listFiles(cacheDir, new String[]{"accessed"}, true);
                        for (File f : accessFiles) {
                            File file = new File(f.getParentFile(), f.getName().replaceAll("\\.accessed$", ""));
                            FileInfo fileInfo = new FileInfo(file, file.getAbsolutePath());
                            fileInfo.setAccessFile(f);
                            fileInfo.setAccessedTimestamp(f.lastModified());
                            // Only resources that exist and are not directories become candidates.
                            if (file.exists() && !file.isDirectory()) {
                                cacheFolders.add(fileInfo);
                            }
                        }
                        // Sorted by access time, newest first, so the size cap keeps the most
                        // recently used files.
                        Collections.sort(cacheFolders, new Comparator<FileInfo>() {
                            @Override
                            public int compare(FileInfo o1, FileInfo o2) {
                                return Long.compare(o2.getAccessedTimestamp(), o1.getAccessedTimestamp());
                            }
                        });
                        long totalCacheSaved = 0;
                        for (FileInfo fileInfo : cacheFolders) {
                            String cacheFolderName = getPathInDir(cacheDir, fileInfo.getFile());

                            // Every existing sidecar is added, even for media and oversized
                            // resources, and none of them count toward the size cap.
                            for (String suffix : ALLOWED_SUFFIXES) {
                                File cacheFile = new File(fileInfo.getFile().getParentFile(), fileInfo.getFile().getName() + suffix);
                                if (cacheFile.isFile()) {
                                    writeFileToZip(cacheFile, zos, folderName + "cache/" + cacheFolderName + suffix, files);
                                }
                            }

                            String extension = fileInfo.extension;
                            // Images and videos themselves are never added; only their sidecars
                            // are.
                            if (MediaType.isImageFileExtension(extension) || MediaType.isVideoFileExtension(extension)) {
                                continue;
                            }
                            long fileSize = fileInfo.getFile().length();
                            // Example: newest-first files of 9 MB each add up to 9, 18, 27, 36,
                            // 45, then 54 MB. The sixth exceeds 50 MB, so the loop stops with five
                            // written, and no later file or sidecar is looked at. A 12 MB file is
                            // skipped without being counted, while exactly 10 MB still passes.
                            if (fileSize <= MAXIMUM_CACHE_FILE_SIZE) {
                                totalCacheSaved += fileSize;
                                if (totalCacheSaved > MAXIMUM_CACHE_TOTAL_SIZE) {
                                    break;
                                }
                                writeFileToZip(fileInfo.getFile(), zos, folderName + "cache/" + cacheFolderName, files);
                            }
                        }
                        // close zos
                    }
                    // close fos
                    callback.act(zipFile);
                } catch (final Throwable e) {
                    // Throwable is caught, so any failure, including one from the callback, ends
                    // as a log entry and an on-screen message rather than an uncaught error on the
                    // worker thread.
                    logger.error("failed to create debug info zip", e);
                    Platform.UI.showScreenNotification(view, "failed to create debug info zip: " + e.getMessage());
                }
            }
        });
        threadExecutor.shutdown();
    }


    /**
     * Adds every file under dir recursively at folderName + subfolderName + its relative path.
     */
    public static void listFilesToZip(final File dir, final ZipOutputStream zos, final String folderName, final String subfolderName, final Set<String> addedFiles) throws IOException {
        listFilesToZip(dir, zos, folderName, subfolderName, addedFiles, null, true);
    }

    /**
     * Does nothing when dir is missing; repeated archive paths are filtered by addedFiles in
     * writeFileToZip.
     */
    public static void listFilesToZip(final File dir, final ZipOutputStream zos, final String folderName, final String subfolderName, final Set<String> addedFiles,
                                       String ext, boolean containFile) throws IOException {
        if (dir.exists()) {
            Collection<File> files = FileUtils.listFiles(dir, null, true);
            for (File f : files) {
                writeFileToZip(f, zos, folderName + subfolderName + getPathInDir(dir, f), addedFiles);
            }
        }
    }

    /**
     * Logs in with a JSON POST and, on HTTP 200, forwards the session cookies to uploadZip. Any
     * other status throws a RuntimeException carrying the error body and the response headers.
     */
    public static BugReportData loginAndUploadZip(String login, String password, File zipFile, String description) throws MalformedURLException, IOException {
        String url = AppContext.getInstance().getBugReportUrl() + LOGIN_PAGE;

        // values are serialized as JSON strings so that quotes and backslashes are escaped
        String json = String.format("{\"username\": %s, \"password\": %s}", GSON.toJson(login), GSON.toJson(password));
        // Content-Length is the UTF-8 byte count, which can exceed the character count for
        // non-ASCII credentials.
        byte[] content = json.getBytes(Strings.UTF8);

        HttpURLConnection connection = Http.openConnection(new URL(url));
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Content-Length", content.length + "");
        connection.setDoOutput(true);
        try (OutputStream os = connection.getOutputStream()) {
            os.write(content);
        }

        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            String responseText = "<empty>";
            // getErrorStream returns null when the server sent no error body, in which case the
            // text stays <empty>.
            try (InputStream errorStream = connection.getErrorStream()) {
                if (errorStream != null) {
                    responseText = IOUtils.toString(errorStream, Strings.UTF8);
                }
            }
            String fail = "login request response code is not 200: " + connection.getResponseCode() + " " + connection.getResponseMessage() + "\nresponse text: " + responseText + getConnectionDebugLog(connection);
            logger.error(fail);
            throw new RuntimeException(fail);
        }

        List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
        if (cookies == null) {
            cookies = Collections.emptyList();
        }
        StringBuilder cookieHeader = new StringBuilder();
        for (String rawCookie : cookies) {
            if (cookieHeader.length() != 0) {
                cookieHeader.append(';');
            }
            // Only the name=value part of each Set-Cookie is kept: SID=abc; Path=/; HttpOnly
            // becomes SID=abc, and several cookies are joined with ; into one Cookie header. With
            // no Set-Cookie header, the header is empty.
            cookieHeader.append(rawCookie.replaceAll(";.*", ""));
        }

        return uploadZip(zipFile, cookieHeader.toString(), description);
    }

    /**
     * Posts the zip as one multipart/form-data part named binaryFile, with the description
     * URL-encoded in the query string, and maps the JSON reply to BugReportData.
     */
    public static BugReportData uploadZip(File zipFile, String cookieHeader, String description) throws MalformedURLException, IOException {
        String url = AppContext.getInstance().getBugReportUrl() + "/bugreport/submit?description="+URLEncoder.encode(description, "UTF-8");

        URL uploadUrl = new URL(url);
        HttpURLConnection connection = Http.openConnection(uploadUrl);

        // A random 20-character alphanumeric boundary, new for each request, delimits the part.
        String boundary = RandomStringUtils.randomAlphanumeric(20);

        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("Cookie", cookieHeader);

        try (OutputStream out = connection.getOutputStream();
             PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, Strings.UTF8), true);) {
            String fieldName = "binaryFile";
            String fileName = "debugInfo.zip";
            String fileContentType = "application/zip";
            String binaryContentEncoding = "binary";

            writer.append("--").append(boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(fileName).append("\"\r\n");
            writer.append("Content-Type: ").append(fileContentType).append("\r\n");
            writer.append("Content-Transfer-Encoding: ").append(binaryContentEncoding).append("\r\n");
            writer.append("\r\n");
            // The writer's autoflush only acts on println, so the part headers must be flushed
            // before the raw zip bytes go straight to out; otherwise they could land after the
            // file data.
            writer.flush();

            FileUtils.copyFile(zipFile, out);
            out.flush();

            writer.append("\r\n");
            // The closing delimiter is the boundary followed by two dashes.
            writer.append("--").append(boundary).append("--").flush();
        }

        // A non-200 reply throws with status and headers, and its body is not read.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new RuntimeException("failed to upload zip: " + connection.getResponseCode() + " " + connection.getResponseMessage() + getConnectionDebugLog(connection));
        }

        try (InputStream inputStream = connection.getInputStream()) {
            String json = IOUtils.toString(inputStream, Strings.UTF8);
            return GSON.fromJson(json, BugReportData.class);
        }
    }

    /**
     * Formats the method, the URL and each response header as name : [values] for error messages.
     */
    public static String getConnectionDebugLog(HttpURLConnection connection) {
        StringBuilder headers = new StringBuilder();
        for (String header : connection.getHeaderFields().keySet()) {
            // HttpURLConnection lists the response status line under a null key, which is skipped
            // here.
            if (header == null) {
                continue;
            }
            headers.append("\n");
            headers.append(header);
            headers.append(" : ");
            headers.append(connection.getHeaderFields().get(header));
        }
        return "\nFor request " + connection.getRequestMethod() + " :" + connection.getURL().toString()
                + "\n Headers: " + headers.toString();
    }
}
