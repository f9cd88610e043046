/*
 * Drives DownloadFileExcutorService under Robolectric against a local HTTP server. Each test
 * builds a start Intent and waits on the queue that onEvent fills from EventBus. It then checks
 * the status fields, the bytes saved under external storage and the final notification. setUp must
 * start the server before url() reads its port, and tearDown undoes the registration and stops the
 * server.
 */
package com.telvolio.webapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;
import com.telvolio.webapp.modes.EventBusMessage;
import com.telvolio.webapp.modes.FileInfo;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileExcutorServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe queue, so events posted on other threads reach the test thread, which waits on
     * them with a timeout.
     */
    private final BlockingQueue<EventBusMessage> events = new LinkedBlockingQueue<>();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Serves each path with bytes of its own, or 404 where the path says "missing". Requests
        // are served in parallel, and a "slow" path answers after a second.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without this executor the handler runs on a single thread, so a slow request would hold
        // up the ones behind it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.contains("slow")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // The handler may only throw IOException, so the interruption is wrapped in
                    // one.
                    throw new IOException(e);
                }
            }
            if (path.contains("missing")) {
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body(path).length);
                exchange.getResponseBody().write(body(path));
            }
            exchange.close();
        });
        server.start();
        // The default EventBus is a shared singleton, so tearDown must unregister or old test
        // instances would keep receiving events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop(0);
    }

    /**
     * Public and named onEvent so EventBus finds it by reflection; it runs on the posting thread.
     */
    public void onEvent(EventBusMessage message) {
        events.add(message);
    }

    @Test
    public void downloadsEveryUrlAndFinishesTheNotification() throws Exception {
        String longName = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEF.bin";
        String longNameWithoutDot = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEF";
        // Three URLs in one Intent; the events must arrive in that order.
        start(url("a.apk"), url(longNameWithoutDot), url(longName));

        for (String name : new String[]{"a.apk", longNameWithoutDot, longName}) {
            EventBusMessage event = nextEvent();
            assertEquals("js_download", event.flag1);
            // The tests expect 1 for a completed download and 0 for a failed one.
            assertEquals(Integer.valueOf(1), event.flage2);
            assertEquals(url(name), event.getObject());
            assertArrayEquals(body("/" + name), Files.readAllBytes(savedFile(name).toPath()));
        }
        // Advances the main looper by 400 ms so main-thread work, including delayed posts in that
        // span, runs before the notification is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("下载完成", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        // The expected title keeps the first 25 characters of the path, including the slash, then
        // six dots and the extension.
        assertEquals("正在下载-/abcdefghijklmnopqrstuvwx......bin", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test
    public void notFoundWritesNothingAndARefusedConnectionReportsFailure() throws Exception {
        String refused;
        // The socket is bound and then closed, leaving a port where nothing listens, so connecting
        // to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            refused = "http://127.0.0.1:" + socket.getLocalPort() + "/refused.apk";
        }
        start(url("missing.apk"), refused);

        // Tasks run in order: the first event comes after the 404 has finished without one.
        EventBusMessage event = nextEvent();
        assertEquals(Integer.valueOf(0), event.flage2);
        assertEquals(refused, event.getObject());
        // A 404 leaves no file behind.
        assertFalse(savedFile("missing.apk").exists());
    }

    @Test
    public void aStartWaitsForTheQueuedDownloadsAndOneAfterAFinishedBatchStillDownloads() throws Exception {
        ServiceController<DownloadFileExcutorService> controller = start(url("first.apk"), url("slow.apk"));
        assertEquals(url("first.apk"), nextEvent().getObject());
        // Lets the first task end while the slow one still waits for its answer.
        Thread.sleep(300);
        // A second start command to the same service instance, with startId 2, while the slow
        // download is still pending; its event must come after the slow one.
        controller.withIntent(urlsIntent(url("second.apk"))).startCommand(0, 2);
        assertEquals(url("slow.apk"), nextEvent().getObject());
        assertEquals(url("second.apk"), nextEvent().getObject());
        // Lets the finished task shut its executor down.
        Thread.sleep(500);

        // Started after the batch has finished, so the service must accept new work again.
        controller.withIntent(urlsIntent(url("third.apk"))).startCommand(0, 3);
        assertEquals(url("third.apk"), nextEvent().getObject());
    }

    @Test
    public void downloadsTheFileInfoOfAParceledIntent() throws Exception {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFileUrl(url("single.apk"));
        Intent intent = new Intent(context, DownloadFileExcutorService.class).putExtra("type", 2).putExtra("fileInfo", fileInfo);
        // Round-trips the Intent through a Parcel so FileInfo goes through writeToParcel and
        // CREATOR, as on real delivery; setDataPosition(0) rewinds before reading.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Robolectric.buildService(DownloadFileExcutorService.class, Intent.CREATOR.createFromParcel(parcel)).create().startCommand(0, 1);

        EventBusMessage event = nextEvent();
        assertEquals(Integer.valueOf(1), event.flage2);
        assertEquals(url("single.apk"), event.getObject());
        assertArrayEquals(body("/single.apk"), Files.readAllBytes(savedFile("single.apk").toPath()));
    }

    private ServiceController<DownloadFileExcutorService> start(String... urls) {
        // Flags 0 and startId 1 for the first start command.
        return Robolectric.buildService(DownloadFileExcutorService.class, urlsIntent(urls)).create().startCommand(0, 1);
    }

    private Intent urlsIntent(String... urls) {
        return new Intent(context, DownloadFileExcutorService.class).putExtra("type", 1)
                .putStringArrayListExtra("urls", new ArrayList<>(Arrays.asList(urls)));
    }

    private EventBusMessage nextEvent() throws InterruptedException {
        // poll returns null after 20 seconds, which the assertion turns into a readable failure.
        EventBusMessage event = events.poll(20, TimeUnit.SECONDS);
        assertNotNull("no download status was posted", event);
        return event;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static byte[] body(String path) {
        // Each path yields distinct content; for example, "/a.apk" (6 bytes) repeated 2000 times
        // gives 12000 bytes.
        return path.repeat(2000).getBytes(StandardCharsets.UTF_8);
    }

    private File savedFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), "com.telvolio.kavavnp" + File.separator + name);
    }
}
