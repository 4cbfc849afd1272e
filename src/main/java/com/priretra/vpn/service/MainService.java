/*
 * Runs a VPN that sends the IPv4 and IPv6 traffic of other apps through a tun interface to a
 * tun2socks child process, which forwards it to a SOCKS5 proxy and a DNS forwarder started through
 * Tlsocks on local ports. onStartCommand dispatches the start and stop actions. myvpnStart builds
 * the tunnel and starts a worker thread that keeps calling runTun2socks, which hands over the tun
 * descriptor through a Unix socket and then blocks until the process exits. myvpnStop clears
 * isRunning, ends the helpers and stops the service, and onDestroy then resets the state. Progress
 * is reported as state codes in local broadcasts and as notification text.
 */
package com.priretra.vpn.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.priretra.vpn.MainActivity;
import com.priretra.vpn.MyApp;
import com.priretra.vpn.R;
import com.priretra.vpn.Tlsocks;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainService extends VpnService {

    public static final String ACTION_START = "THANK_START";
    public static final String ACTION_STOP = "THANK_STOP";
    private static final String CHANNEL_ID = "vpn_channel";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Address of the tun interface, in the /24 that tun2socks joins as ADDRESS2.
     */
    private static final String ADDRESS = "10.26.26.1";
    private static final String ADDRESS2 = "10.26.26.2";
    private static final String ROUTE = "0.0.0.0";
    private static final String DNS = "1.1.1.1";
    private static final String DNS2 = "8.8.4.4";
    /**
     * Set by myvpnStart and closed and cleared by myvpnStop; while it is set, myvpnStart returns
     * at once.
     */
    private ParcelFileDescriptor tun;
    private Process tun2socksProcess;
    private Timer timer;
    private Notification notification;
    /**
     * Read by the worker loop in myvpnStart and by runTun2socks, so clearing it ends restarts of
     * tun2socks.
     */
    private boolean isRunning = false;
    /**
     * Connection state as broadcast: 0 disconnected, 1 connected, 2 connecting, 3 disconnecting.
     * It is static, so it is shared by every instance and outlives a destroyed one until onDestroy
     * sets it back to 0.
     */
    private static int mState;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotification();
        // updateNotification uses the same id, so it replaces this notification. Calling it in
        // onCreate satisfies the foreground deadline for starts via getForegroundService.
        startForeground(NOTIFICATION_ID, notification);
        updateNotification(getString(R.string.connecting), true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, falls through and starts nothing, as does any
        // other action.
        if (intent != null && intent.getAction().equals(ACTION_START)) {
            myvpnStart("", intent.getStringExtra("protocol"), intent.getStringExtra("userid"), intent.getStringExtra("token"), intent.getStringExtra("hostport"));
            // START_STICKY asks the system to recreate the service after it is killed, delivering
            // a null intent.
            return START_STICKY;
        } else if (intent != null && intent.getAction().equals(ACTION_STOP)) {
            myvpnStop();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Destroyed while running, as when the VPN is revoked: the tunnel and tun2socks end too.
        if (isRunning) {
            myvpnStop();
        }
        if (timer != null) {
            timer.cancel();
        }
        // Back to 0 so that a later myvpnStart passes its guard.
        mState = 0;
        sendMessage(0, getString(R.string.disconnected));
        updateNotification(getString(R.string.disconnected), true);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
    }

    public void myvpnStart(String pkgName, String protocol, String userid, String token, String hostport) {
        // Any nonzero state, including connecting or disconnecting, blocks a second start until
        // onDestroy resets mState.
        if (tun != null || mState > 0) {
            return;
        }
        isRunning = true;
        mState = 2;
        sendMessage(2, getString(R.string.connecting));
        try {
            tun = new Builder()
                    .addAddress(ADDRESS, 24) // local vpn address
                    .addRoute(ROUTE, 0)  // any
                    .addRoute("::", 0)
                    .addDnsServer(DNS)
                    .addDnsServer(DNS2)
                    .setMtu(1500)
                    .addDisallowedApplication(getApplication().getPackageName())
                    .establish();
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        // runTun2socks blocks in waitFor, so it runs off the caller's thread, and again for as
        // long as the VPN runs when tun2socks exits.
        new Thread() {
            @Override
            public void run() {
                try {
                    while (isRunning) {
                        runTun2socks(protocol);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
            }
        };
        timer.scheduleAtFixedRate(task, 0, 2000);
    }

    public void myvpnStop() {
        // Cleared first, so the worker loop ends and a start still inside runTun2socks sees the
        // flag and destroys its process.
        isRunning = false;
        mState = 3;
        sendMessage(3, getString(R.string.disconnecting));
        updateNotification(getString(R.string.disconnecting), false);
        Tlsocks.INSTANCE.StopSocks5();
        Tlsocks.INSTANCE.StopLocalDNS();
        if (tun2socksProcess != null) {
            tun2socksProcess.destroy();
        }
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cleared so that a later myvpnStart is not refused. stopSelf leads to onDestroy, which
        // finds isRunning false and does not stop again.
        tun = null;

        stopSelf();
    }

    public int getState() {
        return mState;
    }

    /**
     * Sends a local broadcast with action connectionState, with the state code in the extra state
     * and the text in msg; only receivers inside this app get it.
     */
    private void sendMessage(int state, String strMsg) {
        Intent intent = new Intent("connectionState");

        intent.putExtra("state", state);
        intent.putExtra("msg", strMsg);

        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
        broadcaster.sendBroadcast(intent);
    }

    // Adds routes covering the whole address space except the given prefix.
    private void addRoutesExcept(Builder builder, String route, int prefix) {
        try {
            byte[] addr = InetAddress.getByName(route).getAddress();
            for (int i = 0; i < prefix; i++) {
                byte[] tmp = new byte[addr.length];
                for (int j = 0; j <= i; j++) {
                    // j/8 picks the byte and 7 - j%8 the bit within it, most significant bit
                    // first.
                    tmp[j / 8] |= addr[j / 8] & ((byte) 1 << (7 - j % 8));
                }
                tmp[i / 8] ^= (byte) (1 << (7 - i % 8));
                builder.addRoute(InetAddress.getByAddress(tmp), i + 1);
            }
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }

    private void runTun2socks(String protocol) throws IOException {
        // Stopping any earlier proxy and forwarder first means each pass, including one after
        // tun2socks exited, starts them afresh.
        Tlsocks.INSTANCE.StopSocks5();
        Tlsocks.INSTANCE.StopLocalDNS();
        Tlsocks.INSTANCE.SleepMillisecond(200);
        // The SOCKS5 proxy listens on 9105, using the protocol and the user id, token and
        // host:port held by MyApp.
        Tlsocks.INSTANCE.StartSocks5(9105, protocol, MyApp.getInstance().getUserid(), MyApp.getInstance().getToken(), MyApp.getInstance().getVpnhost() + ":" + MyApp.getInstance().getVpnport(), "");
        Tlsocks.INSTANCE.StartLocalDNS(9106, "8.8.8.8:53", "127.0.0.1:9105");
        // A stop during the startup above returns before any process is started.
        if (!isRunning) {
            return;
        }
        String cmd = String.format(Locale.US, "%s/libtun2socks.so --netif-ipaddr %s --netif-netmask 255.255.255.0 --socks-server-addr 127.0.0.1:9105 --tunmtu 1500 --loglevel notice --dnsgw 127.0.0.1:9106 --enable-udprelay --sock-path %s/sock_path",
                        getApplicationInfo().nativeLibraryDir, ADDRESS2, getApplicationInfo().dataDir);
        // The command is split on spaces into arguments, and stderr is merged into the stream
        // drained below.
        tun2socksProcess = new ProcessBuilder(cmd.split(" ")).redirectErrorStream(true).start();
        // Its log is read and dropped, so that a full pipe never blocks it.
        final InputStream log = tun2socksProcess.getInputStream();
        new Thread() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    while (log.read(buffer) != -1) {
                    }
                } catch (IOException e) {
                }
            }
        }.start();
        // Comes after the process start, since it connects to the socket tun2socks serves at
        // sock_path.
        sendFileDescriptor();
        // A stop during the start has already reported Disconnected, and may have come before
        // this process existed.
        if (!isRunning) {
            tun2socksProcess.destroy();
            return;
        }
        mState = 1;
        sendMessage(1, getString(R.string.connected));
        updateNotification(getString(R.string.connected), false);
        try {
            // The caller runs this again if tun2socks exits while the VPN is still running.
            tun2socksProcess.waitFor();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Sends the tun descriptor to tun2socks as ancillary data on a filesystem Unix socket, with a
     * one-byte write. A failed try is repeated after waits of 0, 50, 100 and so on up to 300 ms,
     * for seven tries and about 1.05 s of sleep at most, after which it returns without any
     * signal.
     */
    private void sendFileDescriptor() {
        int retry = 0;

        while (true) {
            // try-with-resources closes the socket after every try, the successful one included.
            try (LocalSocket localSocket = new LocalSocket()) {
                Thread.sleep(retry * 50L);
                localSocket.connect(new LocalSocketAddress(getApplicationInfo().dataDir + "/sock_path", LocalSocketAddress.Namespace.FILESYSTEM));

                FileDescriptor[] pack = {tun.getFileDescriptor()};
                localSocket.setFileDescriptorsForSend(pack);
                OutputStream outputStream = localSocket.getOutputStream();
                outputStream.write(42);  // ASCII *
                break;
            } catch (Exception e) {

            }
            if (retry > 5) {
                break;
            } else {
                retry++;
            }
        }
    }

    /**
     * Registers the channel and builds the notification handed to startForeground, with a
     * disconnect action that sends ACTION_STOP to this service and a tap that opens MainActivity.
     */
    private void createNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        NotificationChannelCompat channel = new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(getResources().getString(R.string.app_name))
                .build();
        notificationManager.createNotificationChannel(channel);

        Intent stopIntent = new Intent(this, MainService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the stop action starts the service as a foreground service, which is
            // why onCreate calls startForeground at once.
            stopPendingIntent = PendingIntent.getForegroundService(this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            stopPendingIntent = PendingIntent.getService(this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE);
        }

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, intent, PendingIntent.FLAG_IMMUTABLE);

        notification = new NotificationCompat.Builder(this, channel.getId())
                .setContentText(getResources().getString(R.string.connected))
                .setSmallIcon(R.drawable.ic_notification)
                .addAction(R.drawable.ic_lock_power_off, getResources().getString(R.string.disconnect_vpn), stopPendingIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setAutoCancel(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(Notification.FLAG_ONLY_ALERT_ONCE)
                .setContentIntent(pendingIntent)
                .build();
    }

    /**
     * Posts a plain notification under the foreground id, replacing the one with the disconnect
     * action; with finished true it is cancelled right after posting.
     */
    private void updateNotification(String strMsg, boolean finished) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentText(strMsg);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_notification);
        Notification n = builder.build();
        notificationManager.notify(NOTIFICATION_ID, n);
        if (finished) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }
}
