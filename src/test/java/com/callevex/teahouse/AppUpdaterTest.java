package com.callevex.teahouse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** 설정 → 업데이트 확인 against stubs/update, served on loopback. */
public class AppUpdaterTest extends AppCase {
    private static final Path FEED = Path.of("stubs/update");
    private HttpServer server;

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Serves stubs/update, with feed in place of update.json when it is given. */
    private void serve(String feed) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            byte[] body = feed != null && name.equals("update.json")
                    ? feed.getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(FEED.resolve(name));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        prefs.edit().putString("update_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/update.json").apply();
    }

    private static <T> T await(Supplier<T> found) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing arrived");
    }

    private AlertDialog check() throws InterruptedException {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(944, 87); // 업데이트 확인
        return await(() -> ShadowAlertDialog.getLatestAlertDialog() != before ? ShadowAlertDialog.getLatestAlertDialog() : null);
    }

    private String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private Intent update() throws InterruptedException {
        check().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return await(() -> shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        serve(null);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        tap(967, 669); // 설정
        assertEquals("새 버전 1.3.0", title(check()));
        Intent install = update();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("content://com.callevex.teahousemahjong.fileprovider/updates/update.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(Files.readAllBytes(FEED.resolve("teahouse-1.3.0.apk")),
                Files.readAllBytes(new File(activity.getCacheDir(), "updates/update.apk").toPath()));
    }

    @Test
    public void checkSaysUpToDateOrFailed() throws Exception {
        serve("{\"versionCode\": 7, \"versionName\": \"1.2.0\", \"apk\": \"teahouse-1.3.0.apk\"}");
        tap(967, 669);
        AlertDialog current = check();
        assertEquals("최신 버전입니다", title(current));
        assertTrue(shadowOf(current).getMessage().toString().contains("1.2.0"));
        server.stop(0);
        assertEquals("업데이트 실패", title(check()));
        serve("{\"versionCode\": ");
        assertEquals("업데이트 실패", title(check()));
    }

    @Test
    public void installWaitsForThePermissionAndResumes() throws Exception {
        serve(null);
        tap(967, 669);
        Intent ask = update();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        assertEquals(Uri.parse("package:com.callevex.teahousemahjong"), ask.getData());
        controller.pause();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.resume();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
