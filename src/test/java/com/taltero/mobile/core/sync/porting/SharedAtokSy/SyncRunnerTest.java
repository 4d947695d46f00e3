/*
 * Runs SyncRunner against a local SyncNodeServer inside Robolectric and checks both the server's
 * nodes and the on-device user dictionary. Before each test the engine's static session fields are
 * cleared, the server is started, its URL is put in a system property and the account is signed
 * in; after each test the engine is released and the server stopped. Helpers register and list
 * device words, and build or read nodes, which are a header followed by gzipped, tab-separated
 * word lines. The tests cover a two-way merge followed by an up-to-date run, device words
 * surviving a newer server node that lacks them, a record file that cannot be written, and a node
 * locked by another connection.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.dictionary.UserDictionary;
import com.justsystems.atokmobile.pv.service.R;

import app.sync.SyncReflector;
import license.SyncConnection;
import license.SyncNodeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SyncRunnerTest {
    /**
     * The account used both to sign in and to look up nodes on the server.
     */
    private static final String USER = "user@example.com";

    private final Context context = RuntimeEnvironment.getApplication();
    private SyncNodeServer server;

    /**
     * Each test is a new app with its own files directory, but the engine keeps the sync
     * dictionary's session and paths of the first app in statics: start from none, as a new
     * process does.
     */
    @Before
    public void forgetEngineSession() throws ReflectiveOperationException {
        // The fields are static, so set is given a null target; a renamed field throws
        // NoSuchFieldException and fails the setup.
        for (String name : new String[] {"engineLoader", "learningDataPath", "learningDataTmpPath"}) {
            Field field = AtokEngine.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Before
    public void signIn() throws IOException {
        server = new SyncNodeServer();
        // The syncer reads the server URL from this property, so it is set before signing in and
        // cleared in stopServer.
        System.setProperty(NodeSyncer.SERVER_PROPERTY, server.getUrl());
        SyncError signIn = SyncRunner.syncNode(USER, "secret");
        assertTrue(signIn.toString(), signIn.isSuccess());
    }

    @After
    public void stopServer() throws IOException {
        // Calls release until it returns 0 or less, so the engine held during the sync is let go
        // before the next test.
        while (AtokEngine.getInstance().release() > 0) {
        }
        server.stop();
        System.clearProperty(NodeSyncer.SERVER_PROPERTY);
    }

    private void registerOnDevice(String reading, String text) throws IOException {
        UserDictionary dictionary = UserDictionary.open(context);
        // A negative registerWord result fails the test; commit runs before close so the word is
        // stored for the sync to read.
        assertTrue(dictionary.registerWord(new Word(reading, text, 1)) >= 0);
        dictionary.commit();
        dictionary.close();
    }

    private List<String> deviceWords() {
        List<String> words = new ArrayList<>();
        UserDictionary dictionary = UserDictionary.open(context);
        // Each word is listed as reading and text joined by "/", for example "かきく/柿久".
        for (int i = 0; i < dictionary.getWordCount(); i++) {
            Word word = dictionary.getWord(i);
            words.add(word.getReading() + "/" + word.getText());
        }
        dictionary.close();
        return words;
    }

    /** A node as the app uploads it: the text header, then the lines gzipped. */
    private static byte[] node(String lines) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is written uncompressed before the gzip stream begins; closing the gzip
        // stream writes its trailer into out.
        out.write(SyncReflector.HEADER);
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(lines.getBytes(StandardCharsets.UTF_8));
        gzip.close();
        return out.toByteArray();
    }

    private static String text(byte[] node) throws IOException {
        // Skips the header bytes and gunzips the rest, reading until read returns -1 at the end.
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(node, SyncReflector.HEADER.length,
                node.length - SyncReflector.HEADER.length));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private String newestNodeText(String set) throws IOException {
        Map<String, byte[]> nodes = server.getNodes(USER, set);
        String newest = null;
        // The last name in the map's iteration order is taken as the newest node; an empty map
        // leaves newest null.
        for (String name : nodes.keySet()) {
            newest = name;
        }
        return text(nodes.get(newest));
    }

    @Test
    public void uploadsDeviceWordsInstallsWordsOnlyOnTheServerThenIsUpToDate() throws IOException {
        registerOnDevice("あいう", "藍宇");
        // The server-only node is stamped 60 seconds in the past, in seconds since the epoch.
        server.putNode(USER, "tango", node("かきく\t柿久\t名詞\r\n"), System.currentTimeMillis() / 1000 - 60);

        SyncError result = SyncRunner.runSyncAdvancedPlus();

        assertTrue(result.toString(), result.isSuccess());
        String uploaded = newestNodeText("tango");
        // Uploaded words are lines of reading, tab, text, tab and 名詞, each ended by CRLF, and both
        // the device word and the server-only word must appear.
        assertTrue(uploaded, uploaded.contains("あいう\t藍宇\t名詞\r\n"));
        assertTrue(uploaded, uploaded.contains("かきく\t柿久\t名詞\r\n"));
        // The newest node of the "mobile" set must hold the same text as the newest "tango" node.
        assertEquals(uploaded, newestNodeText("mobile"));
        List<String> words = deviceWords();
        assertTrue(words.toString(), words.contains("かきく/柿久"));
        assertTrue(words.toString(), words.contains("あいう/藍宇"));

        int nodes = server.getNodes(USER, "tango").size();
        result = SyncRunner.runSyncAdvancedPlus();

        // A second run with nothing changed must give the result that matches(2, 2) checks for,
        // and upload no new node.
        assertTrue(result.toString(), result.matches(2, 2));
        assertEquals(nodes, server.getNodes(USER, "tango").size());
    }

    @Test
    public void wordsAddedOnTheDeviceOutliveAWordDeletedOnTheServer() throws IOException {
        // The first sync puts さしす/甲 on the server; afterwards two device words are added and a
        // server node without them is stamped 60 seconds in the future.
        registerOnDevice("さしす", "甲");
        assertTrue(SyncRunner.runSyncAdvancedPlus().isSuccess());
        registerOnDevice("さしす", "乙");
        registerOnDevice("たちつ", "丁");
        server.putNode(USER, "tango", node("かきく\t柿久\t名詞\r\n"), System.currentTimeMillis() / 1000 + 60);

        SyncError result = SyncRunner.runSyncAdvancedPlus();

        assertTrue(result.toString(), result.isSuccess());
        List<String> words = deviceWords();
        assertTrue(words.toString(), words.contains("さしす/乙"));
        assertTrue(words.toString(), words.contains("たちつ/丁"));
        String uploaded = newestNodeText("mobile");
        assertTrue(uploaded, uploaded.contains("さしす\t乙\t名詞\r\n"));
        assertTrue(uploaded, uploaded.contains("たちつ\t丁\t名詞\r\n"));
    }

    @Test
    public void aRecordOfTheSyncedWordsThatCannotBeWrittenFailsTheSync() throws IOException {
        registerOnDevice("あいう", "藍宇");
        // A directory created at the record file's path means the file cannot be written there,
        // and the sync must end in error.
        assertTrue(new File(context.getFilesDir(), context.getString(R.string.reflection_file_last)).mkdirs());

        SyncError result = SyncRunner.runSyncAdvancedPlus();

        assertTrue(result.toString(), result.isError());
    }

    @Test
    public void refusesANodeThatAnotherTerminalLockedRecently() {
        SyncConnection other = new SyncConnection(server.getUrl(), context.getCacheDir());
        assertEquals(1, other.signIn(USER, "secret"));
        other.setMode(5);
        String head = (String) SyncErrors.getMaxNode(other).value;
        long now = (Long) other.getServerTime().value;
        // The other connection locks the newest node with a lock name built from the server time;
        // a return of 1 means it succeeded, as for signIn.
        assertEquals(1, other.lockNode(head, "lockfile",
                LockFiles.buildLockFileName(now, "0123456789abcdef0123456789abcdef"), true));

        SyncError result = SyncRunner.runSyncAdvancedPlus();

        // The sync must stop on the lock, with the locking error message.
        assertTrue(result.toString(), result.matches(1, 16));
        assertEquals(context.getString(R.string.message_sync_http_error_locking), result.getMessageData(0).message);
    }
}
