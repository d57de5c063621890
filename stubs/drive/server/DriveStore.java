/*
 * Part of the replacement for the cloud drive server (not of the app): the stored state behind
 * DriveServer.
 */
package drive.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drive server's state, kept in one data folder: every user's tree of folders and files
 * (state.json, written after each change), file contents by whole-file SHA-1 (content/), uploaded
 * blocks by block SHA-1 (blocks/), and the pending uploads (in memory only).
 * Each change gives the touched item the next value of one change counter; that counter is the
 * changes watermark, starts at the current epoch milliseconds and never goes down.
 */
class DriveStore {
    static final String ROOT_ID = "0";
    static final String TYPE_FOLDER = "folder";
    static final String TYPE_FILE = "file";
    static final String STATUS_NORMAL = "normal";
    static final String STATUS_DELETED = "deleted";

    static final int NAME_CONFLICT = 10001;
    static final int INVALID_NAME = 10002;
    static final int BLANK_NAME = 10003;
    static final int INVALID_PARAMETER = 11000;
    static final int RESOURCE_NOT_FOUND = 11002;

    static final long QUOTA_TOTAL = 5L * 1024 * 1024 * 1024;
    static final String VIP_NAME = "normal";
    static final String MIGRATE_STATUS = "NO_NEED";

    /**
     * Name suffixes served as thumbnails: the app's photo suffixes.
     */
    private static final String[] IMAGE_SUFFIXES = {"png", "jpg", "bmp", "jpeg", "gif", "jpe"};

    private final File mStateFile;
    private final File mContentDir;
    private final File mBlockDir;
    private final File mTempDir;

    /**
     * Last value of the change counter.
     */
    private long mSeq;
    private long mNextId;
    /**
     * Per user id, the items by id in creation order (ids are increasing numbers).
     */
    private final Map<Long, LinkedHashMap<String, Item>> mUsers =
            new HashMap<Long, LinkedHashMap<String, Item>>();
    private final Map<String, Upload> mUploads = new ConcurrentHashMap<String, Upload>();
    /**
     * Per file id, the file as each of its contents left it, oldest first (in memory only).
     */
    private final Map<String, List<Item>> mRevisions = new HashMap<String, List<Item>>();

    /**
     * A server answer with a non-zero code.
     */
    static class StoreException extends Exception {
        private static final long serialVersionUID = 1L;

        final int code;
        final String reason;

        StoreException(int code, String description, String reason) {
            super(description);
            this.code = code;
            this.reason = reason;
        }
    }

    /**
     * One folder or file. A deleted item stays as "deleted": in the trash while trash holds the id
     * of the item whose deletion took it there, or for good once purged.
     */
    static class Item {
        String id;
        String parentId;
        String name;
        String type;
        long size;
        String sha1;
        String mimeType;
        long createTime;
        long modifyTime;
        long revision;
        String status;
        String trash;
        boolean purged;
        long seq;

        boolean isAlive() {
            return STATUS_NORMAL.equals(status);
        }

        boolean isFolder() {
            return TYPE_FOLDER.equals(type);
        }

        Item copy() {
            try {
                return fromJson(toJson());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("parentId", parentId);
            json.put("name", name);
            json.put("type", type);
            json.put("size", size);
            json.put("sha1", sha1);
            json.put("mimeType", mimeType);
            json.put("createTime", createTime);
            json.put("modifyTime", modifyTime);
            json.put("revision", revision);
            json.put("status", status);
            json.put("trash", trash);
            json.put("purged", purged);
            json.put("seq", seq);
            return json;
        }

        static Item fromJson(JSONObject json) throws JSONException {
            Item item = new Item();
            item.id = json.getString("id");
            item.parentId = json.getString("parentId");
            item.name = json.getString("name");
            item.type = json.getString("type");
            item.size = json.optLong("size");
            item.sha1 = json.has("sha1") ? json.getString("sha1") : null;
            item.mimeType = json.has("mimeType") ? json.getString("mimeType") : null;
            item.createTime = json.optLong("createTime");
            item.modifyTime = json.optLong("modifyTime");
            item.revision = json.optLong("revision");
            item.status = json.getString("status");
            item.trash = json.has("trash") ? json.getString("trash") : null;
            item.purged = json.optBoolean("purged");
            item.seq = json.optLong("seq");
            return item;
        }

        /**
         * The metadata object of the wire protocol.
         */
        JSONObject toMetadata() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("parentId", parentId);
            json.put("name", name);
            json.put("type", type);
            json.put("size", size);
            if (!isFolder()) {
                json.put("sha1", sha1);
            }
            json.put("createTime", createTime);
            json.put("modifyTime", modifyTime);
            json.put("revision", String.valueOf(revision));
            json.put("status", status);
            return json;
        }
    }

    /**
     * An upload announced by files/create: the whole file's SHA-1 and size, and its blocks.
     */
    static class Upload {
        String id;
        long uid;
        String sha1;
        long size;
        String mimeType;
        List<String> blockSha1s = new ArrayList<String>();
        List<Long> blockSizes = new ArrayList<Long>();
    }

    DriveStore(File dataDir) throws IOException {
        mStateFile = new File(dataDir, "state.json");
        mContentDir = new File(dataDir, "content");
        mBlockDir = new File(dataDir, "blocks");
        mTempDir = new File(dataDir, "tmp");
        for (File dir : new File[] {mContentDir, mBlockDir, mTempDir}) {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
        }
        mSeq = System.currentTimeMillis();
        mNextId = 1;
        if (mStateFile.isFile()) {
            load();
        }
    }

    // ----------------------------------------------------------------------------------------
    // folders

    synchronized JSONObject createFolder(long uid, String parentId, String name)
            throws StoreException, JSONException, IOException {
        checkName(name);
        Map<String, Item> items = getItems(uid);
        getFolder(items, parentId);
        Item same = findByName(items, parentId, name, null);
        if (same != null) {
            if (same.isFolder()) {
                // Creating a folder that is already there gives the existing one.
                return same.toMetadata();
            }
            throw new StoreException(NAME_CONFLICT, "name exists: " + name, "name conflict");
        }
        Item folder = newItem(parentId, name, TYPE_FOLDER);
        items.put(folder.id, folder);
        save();
        return folder.toMetadata();
    }

    synchronized JSONObject renameFolder(long uid, String folderId, String name)
            throws StoreException, JSONException, IOException {
        checkName(name);
        Map<String, Item> items = getItems(uid);
        Item folder = getItem(items, folderId, TYPE_FOLDER);
        if (!name.equals(folder.name)) {
            checkNameFree(items, folder.parentId, name, folder);
            folder.name = name;
            touch(folder);
            save();
        }
        return folder.toMetadata();
    }

    synchronized JSONObject getFolderMetadata(long uid, String folderId)
            throws StoreException, JSONException {
        if (ROOT_ID.equals(folderId)) {
            JSONObject root = new JSONObject();
            root.put("id", ROOT_ID);
            root.put("parentId", "");
            root.put("name", "");
            root.put("type", TYPE_FOLDER);
            root.put("size", 0);
            root.put("status", STATUS_NORMAL);
            return root;
        }
        return getItem(getItems(uid), folderId, TYPE_FOLDER).toMetadata();
    }

    /**
     * One page of a folder's live children in creation order. The cursor is the id of the last
     * child of the previous page.
     */
    synchronized JSONObject getChildren(long uid, String folderId, String cursor, int limit)
            throws StoreException, JSONException {
        Map<String, Item> items = getItems(uid);
        getFolder(items, folderId);
        List<Item> children = new ArrayList<Item>();
        for (Item item : items.values()) {
            if (item.isAlive() && item.parentId.equals(folderId)) {
                children.add(item);
            }
        }
        return page(children, cursor, limit);
    }

    // ----------------------------------------------------------------------------------------
    // files

    /**
     * files/create: records the announced upload and says whether the content is stored already
     * and, if not, which blocks are.
     */
    synchronized JSONObject requestUpload(long uid, JSONObject storage, String urlBase)
            throws StoreException, JSONException {
        Upload upload = new Upload();
        upload.id = UUID.randomUUID().toString().replace("-", "");
        upload.uid = uid;
        upload.sha1 = storage.optString("sha1").toLowerCase(Locale.US);
        upload.size = storage.optLong("size", -1);
        upload.mimeType = storage.optString("mimeType", null);
        JSONArray blocks = storage.optJSONArray("blocks");
        if (upload.sha1.isEmpty() || upload.size < 0 || blocks == null) {
            throw new StoreException(INVALID_PARAMETER, "storage needs sha1, size and blocks",
                    "invalid parameter");
        }
        long blocksSize = 0;
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject block = blocks.getJSONObject(i);
            String blockSha1 = block.optString("sha1").toLowerCase(Locale.US);
            long blockSize = block.optLong("size", -1);
            if (blockSha1.isEmpty() || blockSize < 0) {
                throw new StoreException(INVALID_PARAMETER, "block " + i + " needs sha1 and size",
                        "invalid parameter");
            }
            upload.blockSha1s.add(blockSha1);
            upload.blockSizes.add(blockSize);
            blocksSize += blockSize;
        }
        if (blocksSize != upload.size) {
            throw new StoreException(INVALID_PARAMETER, "blocks add up to " + blocksSize
                    + " bytes, not " + upload.size, "invalid parameter");
        }
        mUploads.put(upload.id, upload);

        JSONObject result = new JSONObject();
        if (hasFile(contentFile(upload.sha1), upload.size)) {
            result.put("exists", true);
            result.put("uploadId", upload.id);
        } else {
            result.put("exists", false);
            result.put("uploadId", upload.id);
            JSONArray blockList = new JSONArray();
            for (int i = 0; i < upload.blockSha1s.size(); i++) {
                JSONObject block = new JSONObject();
                block.put("index", i);
                block.put("exists", hasFile(blockFile(upload.blockSha1s.get(i)),
                        upload.blockSizes.get(i)));
                block.put("url", urlBase + "/kss/upload/" + upload.id + "/" + i);
                blockList.put(block);
            }
            result.put("blocks", blockList);
        }
        JSONObject data = new JSONObject();
        data.put("storage", result);
        return data;
    }

    /**
     * Stores one block of an upload if its SHA-1 and size are the announced ones.
     *
     * @return the block answer, or null when there is no such upload or block
     */
    JSONObject putBlock(String uploadId, int index, byte[] bytes) throws JSONException, IOException {
        Upload upload = mUploads.get(uploadId);
        if (upload == null || index < 0 || index >= upload.blockSha1s.size()) {
            return null;
        }
        JSONObject result = new JSONObject();
        String sha1 = sha1Hex(bytes);
        if (!sha1.equals(upload.blockSha1s.get(index)) || bytes.length != upload.blockSizes.get(index)) {
            result.put("stat", "ERROR");
            result.put("message", "block " + index + " has sha1 " + sha1 + " and " + bytes.length
                    + " bytes, announced " + upload.blockSha1s.get(index) + " and "
                    + upload.blockSizes.get(index));
            return result;
        }
        File temp = File.createTempFile("block", ".tmp", mTempDir);
        try {
            Files.write(temp.toPath(), bytes);
            Files.move(temp.toPath(), blockFile(sha1).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            temp.delete();
        }
        result.put("stat", "OK");
        result.put("sha1", sha1);
        return result;
    }

    /**
     * Commit: makes a new file in parentId from a finished upload.
     */
    synchronized JSONObject commitFile(long uid, String parentId, String name, JSONObject storage)
            throws StoreException, JSONException, IOException {
        checkName(name);
        Map<String, Item> items = getItems(uid);
        getFolder(items, parentId);
        checkNameFree(items, parentId, name, null);
        Upload upload = takeContent(uid, storage);
        Item file = newItem(parentId, name, TYPE_FILE);
        file.sha1 = upload.sha1;
        file.size = upload.size;
        file.mimeType = upload.mimeType;
        items.put(file.id, file);
        getRevisions(file.id).add(file.copy());
        save();
        return file.toMetadata();
    }

    /**
     * set_content: gives an existing file the content of a finished upload.
     */
    synchronized JSONObject setContent(long uid, String fileId, JSONObject storage)
            throws StoreException, JSONException, IOException {
        Item file = getItem(getItems(uid), fileId, TYPE_FILE);
        Upload upload = takeContent(uid, storage);
        file.sha1 = upload.sha1;
        file.size = upload.size;
        if (upload.mimeType != null) {
            file.mimeType = upload.mimeType;
        }
        touch(file);
        getRevisions(file.id).add(file.copy());
        save();
        return file.toMetadata();
    }

    /**
     * The file's earlier contents, oldest first, in the list form of a page.
     */
    synchronized JSONObject listRevisions(long uid, String fileId)
            throws StoreException, JSONException {
        getItem(getItems(uid), fileId, TYPE_FILE);
        JSONArray list = new JSONArray();
        for (Item revision : getRevisions(fileId)) {
            list.put(revision.toMetadata());
        }
        JSONObject data = new JSONObject();
        data.put("list", list);
        data.put("hasMore", false);
        return data;
    }

    /**
     * Gives the file the content it had at that revision, as its next revision.
     */
    synchronized JSONObject restoreRevision(long uid, String fileId, String revision)
            throws StoreException, JSONException, IOException {
        Item file = getItem(getItems(uid), fileId, TYPE_FILE);
        Item old = null;
        for (Item item : getRevisions(fileId)) {
            if (String.valueOf(item.revision).equals(revision)) {
                old = item;
            }
        }
        if (old == null) {
            throw notFound(fileId + " revision " + revision);
        }
        file.sha1 = old.sha1;
        file.size = old.size;
        file.mimeType = old.mimeType;
        touch(file);
        getRevisions(file.id).add(file.copy());
        save();
        return file.toMetadata();
    }

    private List<Item> getRevisions(String fileId) {
        List<Item> revisions = mRevisions.get(fileId);
        if (revisions == null) {
            revisions = new ArrayList<Item>();
            mRevisions.put(fileId, revisions);
        }
        return revisions;
    }

    /**
     * File metadata plus where to download the content.
     */
    synchronized JSONObject getFileMetadata(long uid, String fileId, String urlBase)
            throws StoreException, JSONException {
        Item file = getItem(getItems(uid), fileId, TYPE_FILE);
        JSONObject data = file.toMetadata();
        JSONObject storage = new JSONObject();
        storage.put("url", urlBase + "/kss/download/" + file.id);
        storage.put("size", file.size);
        storage.put("sha1", file.sha1);
        data.put("storage", storage);
        return data;
    }

    /**
     * set_meta: renames and/or moves a file; a null name or parentId keeps the current one.
     */
    synchronized JSONObject setFileMeta(long uid, String fileId, String name, String parentId)
            throws StoreException, JSONException, IOException {
        Map<String, Item> items = getItems(uid);
        Item file = getItem(items, fileId, TYPE_FILE);
        String newName = name == null ? file.name : name;
        String newParentId = parentId == null ? file.parentId : parentId;
        checkName(newName);
        getFolder(items, newParentId);
        if (!newName.equals(file.name) || !newParentId.equals(file.parentId)) {
            checkNameFree(items, newParentId, newName, file);
            file.name = newName;
            file.parentId = newParentId;
            touch(file);
            save();
        }
        return file.toMetadata();
    }

    /**
     * Copies a file (sharing its content) into parentId under name; null keeps the source's.
     */
    synchronized JSONObject copyFile(long uid, String fileId, String name, String parentId)
            throws StoreException, JSONException, IOException {
        Map<String, Item> items = getItems(uid);
        Item source = getItem(items, fileId, TYPE_FILE);
        String newName = name == null ? source.name : name;
        String newParentId = parentId == null ? source.parentId : parentId;
        checkName(newName);
        getFolder(items, newParentId);
        checkNameFree(items, newParentId, newName, null);
        Item copy = newItem(newParentId, newName, TYPE_FILE);
        copy.sha1 = source.sha1;
        copy.size = source.size;
        copy.mimeType = source.mimeType;
        items.put(copy.id, copy);
        save();
        return copy.toMetadata();
    }

    /**
     * Moves a live item and, for a folder, its live subtree to the trash; permanent purges them at
     * once. Deleting an item already in the trash (not purged) does nothing.
     */
    synchronized JSONObject delete(long uid, String id, String type, boolean permanent)
            throws StoreException, JSONException, IOException {
        Map<String, Item> items = getItems(uid);
        Item item = items.get(id);
        if (item == null || item.purged || !type.equals(item.type)) {
            throw notFound(id);
        }
        if (item.isAlive()) {
            for (Item trashed : getLiveSubtree(items, item)) {
                trashed.status = STATUS_DELETED;
                trashed.trash = item.id;
                trashed.purged = permanent;
                if (permanent) {
                    trashed.trash = null;
                }
                trashed.seq = nextSeq();
            }
            save();
        }
        JSONObject data = new JSONObject();
        data.put("deleted", true);
        return data;
    }

    // ----------------------------------------------------------------------------------------
    // changes, thumbnails, quota

    /**
     * Items changed after syncToken (all items when it is null) in change order. The next token
     * is the counter value of the last item given, or the current counter once nothing is left.
     */
    synchronized JSONObject getChanges(long uid, String syncToken, int limit)
            throws StoreException, JSONException {
        long after = 0;
        if (syncToken != null) {
            try {
                after = Long.parseLong(syncToken);
            } catch (NumberFormatException e) {
                throw new StoreException(INVALID_PARAMETER, "bad syncToken " + syncToken,
                        "invalid parameter");
            }
        }
        List<Item> changed = new ArrayList<Item>();
        for (Item item : getItems(uid).values()) {
            if (item.seq > after) {
                changed.add(item);
            }
        }
        Collections.sort(changed, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                return Long.compare(a.seq, b.seq);
            }
        });
        boolean hasMore = changed.size() > limit;
        JSONArray list = new JSONArray();
        for (int i = 0; i < changed.size() && i < limit; i++) {
            list.put(changed.get(i).toMetadata());
        }
        JSONObject data = new JSONObject();
        data.put("watermark", mSeq);
        data.put("syncToken", String.valueOf(hasMore ? changed.get(limit - 1).seq : mSeq));
        data.put("hasMore", hasMore);
        data.put("list", list);
        return data;
    }

    synchronized JSONObject getThumbnails(long uid, JSONArray fileIds, String urlBase)
            throws JSONException {
        Map<String, Item> items = getItems(uid);
        JSONArray thumbnails = new JSONArray();
        JSONArray failedIds = new JSONArray();
        for (int i = 0; i < fileIds.length(); i++) {
            String fileId = fileIds.getString(i);
            Item item = items.get(fileId);
            if (item != null && item.isAlive() && !item.isFolder() && isImage(item.name)) {
                JSONObject thumbnail = new JSONObject();
                thumbnail.put("fileId", fileId);
                thumbnail.put("thumbnailUrl", urlBase + "/thumb/" + fileId);
                thumbnails.put(thumbnail);
            } else {
                failedIds.put(fileId);
            }
        }
        JSONObject data = new JSONObject();
        data.put("thumbnails", thumbnails);
        data.put("failedIds", failedIds);
        return data;
    }

    /**
     * Used space is the size of every file not purged, trash included.
     */
    synchronized JSONObject getQuota(long uid) throws JSONException {
        long used = 0;
        for (Item item : getItems(uid).values()) {
            if (!item.isFolder() && !item.purged) {
                used += item.size;
            }
        }
        JSONObject data = new JSONObject();
        data.put("total", QUOTA_TOTAL);
        data.put("used", used);
        data.put("spaceFull", used >= QUOTA_TOTAL);
        return data;
    }

    /**
     * A live file and the file holding its content, for download and thumbnails.
     *
     * @return a copy of the file's item, or null when no user has a live file with this id
     */
    synchronized Item getLiveFile(String fileId) {
        for (Map<String, Item> items : mUsers.values()) {
            Item item = items.get(fileId);
            if (item != null && item.isAlive() && !item.isFolder()) {
                return item.copy();
            }
        }
        return null;
    }

    File contentFile(String sha1) {
        return new File(mContentDir, sha1);
    }

    static boolean isImage(String name) {
        int dot = name.lastIndexOf('.');
        String suffix = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        for (String image : IMAGE_SUFFIXES) {
            if (image.equals(suffix)) {
                return true;
            }
        }
        return false;
    }

    // ----------------------------------------------------------------------------------------
    // trash

    /**
     * The trash: every item whose own deletion put it there (not what went with a folder).
     */
    synchronized JSONObject getTrash(long uid, String cursor, int limit)
            throws StoreException, JSONException {
        List<Item> trashed = new ArrayList<Item>();
        for (Item item : getItems(uid).values()) {
            if (item.id.equals(item.trash)) {
                trashed.add(item);
            }
        }
        return page(trashed, cursor, limit);
    }

    /**
     * Purges one trash entry together with what went to the trash with it.
     */
    synchronized JSONObject purgeTrashItem(long uid, String id)
            throws StoreException, JSONException, IOException {
        Map<String, Item> items = getItems(uid);
        Item item = getTrashEntry(items, id);
        for (Item trashed : items.values()) {
            if (item.id.equals(trashed.trash)) {
                trashed.purged = true;
                trashed.trash = null;
            }
        }
        save();
        JSONObject data = new JSONObject();
        data.put("deleted", true);
        return data;
    }

    synchronized JSONObject purgeTrash(long uid) throws JSONException, IOException {
        for (Item item : getItems(uid).values()) {
            if (item.trash != null) {
                item.purged = true;
                item.trash = null;
            }
        }
        save();
        return new JSONObject();
    }

    /**
     * Brings a trash entry and what went with it back; into the root folder when its old parent
     * is no longer there.
     */
    synchronized JSONObject restoreTrashItem(long uid, String id)
            throws StoreException, JSONException, IOException {
        Map<String, Item> items = getItems(uid);
        Item item = getTrashEntry(items, id);
        Item parent = items.get(item.parentId);
        String parentId = parent != null && parent.isAlive() ? item.parentId : ROOT_ID;
        checkNameFree(items, parentId, item.name, item);
        item.parentId = parentId;
        for (Item trashed : items.values()) {
            if (item.id.equals(trashed.trash)) {
                trashed.status = STATUS_NORMAL;
                trashed.trash = null;
                trashed.seq = nextSeq();
            }
        }
        save();
        return item.toMetadata();
    }

    // ----------------------------------------------------------------------------------------
    // helpers

    private LinkedHashMap<String, Item> getItems(long uid) {
        LinkedHashMap<String, Item> items = mUsers.get(uid);
        if (items == null) {
            items = new LinkedHashMap<String, Item>();
            mUsers.put(uid, items);
        }
        return items;
    }

    private Item newItem(String parentId, String name, String type) {
        Item item = new Item();
        item.id = String.valueOf(mNextId++);
        item.parentId = parentId;
        item.name = name;
        item.type = type;
        item.status = STATUS_NORMAL;
        item.createTime = System.currentTimeMillis();
        touch(item);
        return item;
    }

    /**
     * Marks a change of the item's name, place or content.
     */
    private void touch(Item item) {
        item.modifyTime = System.currentTimeMillis();
        item.revision++;
        item.seq = nextSeq();
    }

    private long nextSeq() {
        mSeq = Math.max(mSeq + 1, System.currentTimeMillis());
        return mSeq;
    }

    private static StoreException notFound(String id) {
        return new StoreException(RESOURCE_NOT_FOUND, "no such item: " + id, "not found");
    }

    /**
     * @return the live item of that type
     */
    private static Item getItem(Map<String, Item> items, String id, String type)
            throws StoreException {
        Item item = id == null ? null : items.get(id);
        if (item == null || !item.isAlive() || !type.equals(item.type)) {
            throw notFound(id);
        }
        return item;
    }

    /**
     * Checks that id is the root or a live folder.
     */
    private static void getFolder(Map<String, Item> items, String id) throws StoreException {
        if (!ROOT_ID.equals(id)) {
            getItem(items, id, TYPE_FOLDER);
        }
    }

    private static Item getTrashEntry(Map<String, Item> items, String id) throws StoreException {
        Item item = items.get(id);
        if (item == null || !item.id.equals(item.trash)) {
            throw notFound(id);
        }
        return item;
    }

    private static Item findByName(Map<String, Item> items, String parentId, String name,
            Item except) {
        for (Item item : items.values()) {
            if (item != except && item.isAlive() && item.parentId.equals(parentId)
                    && item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }

    private static void checkNameFree(Map<String, Item> items, String parentId, String name,
            Item except) throws StoreException {
        if (findByName(items, parentId, name, except) != null) {
            throw new StoreException(NAME_CONFLICT, "name exists: " + name, "name conflict");
        }
    }

    private static void checkName(String name) throws StoreException {
        if (name == null || name.trim().isEmpty()) {
            throw new StoreException(BLANK_NAME, "blank name", "blank name");
        }
        if (name.contains("/") || name.contains("\\") || name.indexOf('\0') >= 0
                || name.equals(".") || name.equals("..")) {
            throw new StoreException(INVALID_NAME, "invalid name: " + name, "invalid name");
        }
    }

    /**
     * The item and its live descendants.
     */
    private static List<Item> getLiveSubtree(Map<String, Item> items, Item top) {
        List<Item> subtree = new ArrayList<Item>();
        subtree.add(top);
        for (int i = 0; i < subtree.size(); i++) {
            Item folder = subtree.get(i);
            if (folder.isFolder()) {
                for (Item item : items.values()) {
                    if (item.isAlive() && item.parentId.equals(folder.id)) {
                        subtree.add(item);
                    }
                }
            }
        }
        return subtree;
    }

    /**
     * A page of items in id order after the cursor id ("" or null for the first page).
     */
    private static JSONObject page(List<Item> items, String cursor, int limit)
            throws StoreException, JSONException {
        long after = 0;
        if (cursor != null && !cursor.isEmpty()) {
            try {
                after = Long.parseLong(cursor);
            } catch (NumberFormatException e) {
                throw new StoreException(INVALID_PARAMETER, "bad cursor " + cursor,
                        "invalid parameter");
            }
        }
        JSONArray list = new JSONArray();
        String last = cursor == null ? "" : cursor;
        boolean hasMore = false;
        for (Item item : items) {
            if (Long.parseLong(item.id) <= after) {
                continue;
            }
            if (list.length() == limit) {
                hasMore = true;
                break;
            }
            list.put(item.toMetadata());
            last = item.id;
        }
        JSONObject data = new JSONObject();
        data.put("list", list);
        data.put("hasMore", hasMore);
        data.put("cursor", last);
        return data;
    }

    /**
     * Makes sure the content named by a commit's storage object is stored, building it from the
     * upload's blocks when needed, and ends the upload.
     *
     * @return the upload's description of the content (sha1, size, mime type)
     */
    private Upload takeContent(long uid, JSONObject storage)
            throws StoreException, IOException {
        if (storage == null) {
            throw new StoreException(INVALID_PARAMETER, "no storage", "invalid parameter");
        }
        String uploadId = storage.optString("uploadId");
        Upload upload = mUploads.get(uploadId);
        if (upload == null || upload.uid != uid) {
            throw new StoreException(INVALID_PARAMETER, "no such upload: " + uploadId,
                    "invalid parameter");
        }
        String sha1 = storage.optString("sha1", upload.sha1).toLowerCase(Locale.US);
        long size = storage.optLong("size", upload.size);
        if (!sha1.equals(upload.sha1) || size != upload.size) {
            throw new StoreException(INVALID_PARAMETER, "commit does not match upload " + uploadId,
                    "invalid parameter");
        }
        File content = contentFile(sha1);
        if (!hasFile(content, size)) {
            assemble(upload, content);
        }
        mUploads.remove(uploadId);
        return upload;
    }

    /**
     * Joins the upload's blocks into content after checking that all are there and that they make
     * the announced file.
     */
    private void assemble(Upload upload, File content) throws StoreException, IOException {
        for (int i = 0; i < upload.blockSha1s.size(); i++) {
            if (!hasFile(blockFile(upload.blockSha1s.get(i)), upload.blockSizes.get(i))) {
                throw new StoreException(INVALID_PARAMETER, "block " + i + " of upload "
                        + upload.id + " is missing", "invalid parameter");
            }
        }
        MessageDigest digest = newSha1();
        File temp = File.createTempFile("content", ".tmp", mTempDir);
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[64 * 1024];
                for (String blockSha1 : upload.blockSha1s) {
                    InputStream in = new FileInputStream(blockFile(blockSha1));
                    try {
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            digest.update(buffer, 0, count);
                        }
                    } finally {
                        in.close();
                    }
                }
            } finally {
                out.close();
            }
            String sha1 = toHex(digest.digest());
            if (!sha1.equals(upload.sha1)) {
                throw new StoreException(INVALID_PARAMETER, "blocks make sha1 " + sha1 + ", not "
                        + upload.sha1, "invalid parameter");
            }
            Files.move(temp.toPath(), content.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            temp.delete();
        }
    }

    private File blockFile(String sha1) {
        return new File(mBlockDir, sha1);
    }

    private static boolean hasFile(File file, long size) {
        return file.isFile() && file.length() == size;
    }

    static String sha1Hex(byte[] bytes) {
        return toHex(newSha1().digest(bytes));
    }

    private static MessageDigest newSha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    // ----------------------------------------------------------------------------------------
    // state file

    private void load() throws IOException {
        try {
            String text = new String(Files.readAllBytes(mStateFile.toPath()), StandardCharsets.UTF_8);
            JSONObject state = new JSONObject(text);
            mSeq = state.getLong("seq");
            mNextId = state.getLong("nextId");
            JSONObject users = state.getJSONObject("users");
            Iterator<String> uids = users.keys();
            while (uids.hasNext()) {
                String uid = uids.next();
                JSONArray list = users.getJSONArray(uid);
                LinkedHashMap<String, Item> items = getItems(Long.parseLong(uid));
                for (int i = 0; i < list.length(); i++) {
                    Item item = Item.fromJson(list.getJSONObject(i));
                    items.put(item.id, item);
                }
            }
        } catch (JSONException e) {
            throw new IOException("bad state file " + mStateFile, e);
        }
    }

    private void save() throws JSONException, IOException {
        JSONObject users = new JSONObject();
        for (Map.Entry<Long, LinkedHashMap<String, Item>> user : mUsers.entrySet()) {
            JSONArray list = new JSONArray();
            for (Item item : user.getValue().values()) {
                list.put(item.toJson());
            }
            users.put(String.valueOf(user.getKey()), list);
        }
        JSONObject state = new JSONObject();
        state.put("seq", mSeq);
        state.put("nextId", mNextId);
        state.put("users", users);
        File temp = File.createTempFile("state", ".tmp", mTempDir);
        try {
            Files.write(temp.toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), mStateFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            temp.delete();
        }
    }
}
