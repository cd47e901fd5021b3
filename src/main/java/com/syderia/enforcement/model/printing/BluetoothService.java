package com.syderia.enforcement.model.printing;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serial (RFCOMM) link to a Bluetooth printer. connect runs on its own thread; the caller polls
 * getState until it reads STATE_CONNECTED, then writes the print command and stops the link.
 */
public class BluetoothService {
    private static final String TAG = "BluetoothService";

    // Standard serial port profile UUID
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_NONE = 0;       // no link
    public static final int STATE_STARTED = 1;    // ready to connect
    public static final int STATE_CONNECTING = 2; // opening the socket
    public static final int STATE_CONNECTED = 3;  // socket open, ready to write

    /**
     * This field is guarded by this object's lock, as are _socket and _outputStream.
     */
    private int _state = STATE_NONE;
    private BluetoothSocket _socket;
    private OutputStream _outputStream;

    public synchronized int getState() {
        return _state;
    }

    /**
     * Drops any earlier link so the next connect starts clean.
     */
    public synchronized void start() {
        closeSocket();
        _state = STATE_STARTED;
    }

    /**
     * Returns at once while the link opens on a new thread. Any earlier socket is closed first,
     * and only the socket from the latest connect may change the state.
     */
    public synchronized void connect(final BluetoothDevice device) {
        closeSocket();
        _state = STATE_CONNECTING;

        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    // The socket is stored before connect() so that stop() or a new connect can
                    // close it while it blocks.
                    synchronized (BluetoothService.this) {
                        _socket = socket;
                    }
                    // Blocks until the printer accepts or refuses; stop() closes the socket to
                    // abort it.
                    socket.connect();
                    OutputStream outputStream = socket.getOutputStream();
                    synchronized (BluetoothService.this) {
                        // This check is needed because stop or another connect may have closed or
                        // replaced this socket while connect() blocked.
                        if (_socket == socket) {
                            _outputStream = outputStream;
                            _state = STATE_CONNECTED;
                        }
                    }
                } catch (IOException | SecurityException e) {
                    // SecurityException: the Bluetooth connect permission is not granted
                    Log.e(TAG, "Failed to connect to " + device.getAddress(), e);
                    synchronized (BluetoothService.this) {
                        // A later connect or stop may already own the link
                        if (_socket == socket) {
                            closeSocket();
                            _state = STATE_NONE;
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Ignored unless connected; a failed write is only logged.
     */
    public void write(byte[] data) {
        OutputStream outputStream;
        // The stream is taken under the lock but written outside it, so a slow write never holds
        // up stop() or getState(). A stop during the write ends in the logged IOException.
        synchronized (this) {
            if (_state != STATE_CONNECTED) {
                return;
            }
            outputStream = _outputStream;
        }

        try {
            outputStream.write(data);
            outputStream.flush();
        } catch (IOException e) {
            Log.e(TAG, "Failed to write to the printer", e);
        }
    }

    public synchronized void stop() {
        closeSocket();
        _state = STATE_NONE;
    }

    /**
     * Callers hold the lock. Both fields are cleared even when close fails.
     */
    private void closeSocket() {
        if (_socket != null) {
            try {
                _socket.close();
            } catch (IOException e) {
                Log.e(TAG, "Failed to close the socket", e);
            }
        }
        _socket = null;
        _outputStream = null;
    }
}
