/*
 * Keeps the provider's table of drive files in step with data from three kinds of input:
 * folder-filter results (folder paths that contain files of one extension), a listing of one
 * directory with its children, and change lists of files keyed by id. Each path reads the rows
 * that already exist, through FileReq URIs or a file_id selection, and compares them with the
 * incoming objects. New rows are gathered as ContentValues for one bulkInsert, and updates and
 * deletes as ContentProviderOperations for one applyBatch. Afterwards the provider's call() is
 * asked to rebuild or delete folders. The only shared state is the resolver, and the public
 * methods report failure by returning false, except handleCursorModel, which throws.
 */
package com.android.midrive.service.impl.file;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.midrive.model.MiDriveFile;
import com.android.midrive.provider.MiDriveProvider;
import com.android.midrive.provider.data.IFileDef;
import com.android.midrive.provider.data.TypeDefine;
import com.android.midrive.provider.file.FileProvider;
import com.android.midrive.provider.file.FileReq;
import com.android.midrive.provider.file.MiEntity;
import com.android.midrive.provider.file.MiFile;
import com.android.midrive.provider.file.MiFolder;
import com.android.midrive.util.MoreCloseables;
import com.android.midrive.util.SQLUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SyncFileHelper {

	private final static String LOG_TAG = "SyncFileHelper";
	/**
	 * Orders files by modifyTime, oldest first; it compares with relational operators instead of
	 * subtracting, so large time values cannot overflow the int result.
	 */
	private final static Comparator<MiDriveFile> DATE_COMPARATOR;
	private final Context mContext;
	private final ContentResolver mResolver;

	static {
		DATE_COMPARATOR = new Comparator<MiDriveFile>(){
			@Override
			public int compare(MiDriveFile file1, MiDriveFile file2) {
				return file1.modifyTime > file2.modifyTime ? 1 : (
							file1.modifyTime < file2.modifyTime ? -1 : 0);
			}};
	}
	
	/**
	 * The resolver is taken once from the context and used for every query, insert, batch and
	 * provider call below.
	 */
	public SyncFileHelper(Context context) {
		mContext = context;
		mResolver = mContext.getContentResolver();
	}
	
	/**
	 * Dispose Folder filter result.
	 * 
	 * @param fileArray
	 *            the array of file path.
	 * @param ext
	 *            the extension that filter use.
	 * @param type
	 *            the type removed from the folders which are not in the result.
	 * @param subFolders
	 *            the folders which has been added or updated.
	 *            
	 * @return true:success false: failed
	 */
	public boolean handleFolderFilterResult(List<String> fileArray, String ext,
			int type, Collection<String> subFolders) {
		// A null list returns false before subFolders is touched; subFolders itself must be
		// non-null, because it is written to right after this check.
		if (fileArray == null) {
			Log.w(LOG_TAG,
					"Meet null path list when handle folderFilter result.");
			return false;
		}
		// The paths go to the caller before any database work, so they are reported even if the
		// writes below fail.
		subFolders.addAll(fileArray);

		HashMap<String, MiFile> filterMap = new HashMap<String, MiFile>();
		Cursor c = null;
		try {
			// Registers the folder paths first, then reads every folder row from the root down to
			// MAX_DEPTH, with only each folder's own part.
			MiFolder.addToDB(mResolver, fileArray);
			//先将所有的文件夹查出来. 
			c = mResolver.query(FileReq
					.generateUri("/", 0, IFileDef.MAX_DEPTH,
							FileReq.FileType.FOLDER, FileReq.PART_SELF, FileReq.ActionRule.NOT_DO), null, null, null, null);
			
			// Keys the existing folders by path so each incoming path can be matched in constant
			// time.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				MiFile miFile = new MiFile(c);
				String key = miFile.getPath();
				filterMap.put(key, miFile);
				c.moveToNext();
			}

			ArrayList<ContentValues> insert = new ArrayList<ContentValues>();
			ArrayList<ContentProviderOperation> modify = new ArrayList<ContentProviderOperation>();
			// Each matched folder is removed from the map, so afterwards the map holds only
			// folders absent from the result; e.g. DB {/a,/b} and input [/a,/c] gives an update
			// for /a, an insert for /c, and leaves /b to lose the extension and type.
			for (String s : fileArray) {
				// Paths are collated so they match the keys read from the database.
				s = MiFile.collatePath(s);
				if (filterMap.containsKey(s)) {
					MiFile miFile = filterMap.remove(s);
					if (!miFile.hasSameExt(ext)) {
						miFile.addExts(ext);
					}
					if (miFile.needCommitChange()) {
						modify.add(ContentProviderOperation.newUpdate(
								miFile.getUri()).withValues(
								miFile.getUncommitedValues(true)).build());
					}
				} else {
					MiFile miFile = new MiFile(mResolver, s, ext);
					insert.add(miFile.getUncommitedValues(false));
				}
			}

			// These folders no longer contain the extension, so both the extension and the given
			// type are stripped from them.
			for (MiFile miFile : filterMap.values()) {
				miFile.removeExts(ext);
				miFile.removeType(type);
				if (miFile.needCommitChange()) {
					modify.add(ContentProviderOperation.newUpdate(
							miFile.getUri()).withValues(
							miFile.getUncommitedValues(true)).build());
				}
			}

			// Inserts are applied before the update batch; the two are separate calls and not one
			// transaction.
			if (insert.size() > 0) {
				ContentValues[] v = new ContentValues[insert.size()];
				mResolver.bulkInsert(MiEntity.getContentUri(), insert
						.toArray(v));
			}
			if (modify.size() > 0) {
				mResolver.applyBatch(MiDriveProvider.getAuthority(), modify);
			}
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Unscheduled exception when handle folderFilter result to DB.", e);
			return false;
		} finally {
			MoreCloseables.closeQuietly(LOG_TAG, c);
		}
	}

	/**
	 * 从path中解析Usercode
	 * @param path
	 * @return null or the usercode
	 */
	private static String parserUserCode(String path) {
		// Reads the text between the first two '|' characters, e.g. "|abc|/x" and "/|abc|x" both
		// give "abc"; with no closing '|' the result is null.
		if(TextUtils.isEmpty(path)){
			return null;
		}
		if (path.charAt(0) == '|' || path.startsWith("/|")) {
			String code = null;
			int index = path.indexOf('|');
		    index++;
			int end = path.indexOf('|', index);
			if(end > 0){
				code = path.substring(index, end);
			}
			return code;
		}
		return null;
	}
	
	/**
	 * 移除列表中重复的文件path
	 * @param children
	 */
	private static void removeDuplicate(List<MiDriveFile> children){
		// Keeps the first entry for each path; after a removal, i-- and size-- keep the index on
		// the element that moved into the removed slot, e.g. [a,b,a] removes index 2 and ends.
		if(children == null || children.size() <= 1){
			return;
		}
		HashSet<String> pathSet = new HashSet<String>();
		int size = children.size();
		for(int i = 0; i < size; i++){
			MiDriveFile child = children.get(i);
			if(!pathSet.add(child.path)){
				children.remove(i--);
				size--;
			}
		}
	}
	
	/**
	 * 更新一个MiDriveFile, 如果该文件是目录则错误返回
	 * @param file
	 * @return true 操作成功, 与file是否已经存在无关.
	 * 			false 出现未知错误
	 */
	private boolean handleSingleFile(MiDriveFile file){
		if(file == null){
			return false;
		}
		// Directories are refused with false; only single files are written here.
		if(file.isDirectory()){
			return false;
		}
		String filePath = FileProvider.collatePath(file.path);
		Cursor c = null;
		try{
			// Depth 0 to 0 selects just the row at this path, if one exists.
			c = mResolver.query(FileReq.generateUri(filePath,
					0, 0,
					FileReq.FileType.ALL, FileReq.PART_ALL, FileReq.ActionRule.NOT_DO),
					null, null, null, null);
			MiFile miFile;
			if(c.moveToFirst()){
				miFile = new MiFile(c);
				miFile.update(mResolver, file);
			}else{
				miFile = new MiFile(mResolver, file);
			}
			// Only a real change is committed, and only then is the provider asked to rebuild the
			// parent folder's row from its contents.
			if(miFile.needCommitChange()){
				miFile.commitChange(mResolver);
				ArrayList<String> files = new ArrayList<String>(1);
				files.add(miFile.getParent());
	            Bundle b = new Bundle();
	            b.putStringArrayList("files", files);
	            MiDriveProvider.call(mResolver, MiDriveProvider.getCallUri(),
	            		"build_folder", null, b);
			}
			return true;
		}catch(Exception e){
			Log.e(LOG_TAG, "Unscheduled exception when handle Single MiDriveFile to DB.", e);
			return false;
		}finally{
			MoreCloseables.closeQuietly(LOG_TAG, c);
		}
		
	}
	
	/**
	 * Dispose the MiDriveFile result.
	 * 
	 * @param rootDirFile
	 *            the root file of MiDrive.
	 * @param subFolders
	 *            this method will append all sub folders which has been added
	 *            and updated.
	 * @return true:success false: failed
	 */
	public boolean handleMiDriveFile(MiDriveFile rootDirFile, Collection<String> subFolders) {

		if (rootDirFile == null || TextUtils.isEmpty(rootDirFile.path)) {
			Log.w(LOG_TAG, "Meet null path when handler MiDriveFile.");
			return false;
		}
		// Removes duplicates before the branch, so both the file and the folder cases see a list
		// with unique paths.
		removeDuplicate(rootDirFile.getChildren());
		if(rootDirFile.isFile()){
			return handleSingleFile(rootDirFile);
		}
		//判断path前面是否需要加/
		String filePath = FileProvider.collatePath(rootDirFile.path);
		HashMap<String, MiFile> filterMap = new HashMap<String, MiFile>();
		Cursor c = null;
		try {
			MiFile rootMiFile = null;
			// Depth 0 reads the folder's own row; a new MiFile is built when the folder is not yet
			// stored.
			c = mResolver.query(FileReq.generateUri(filePath, 0,
					0, FileReq.FileType.FOLDER,
					2, FileReq.ActionRule.NOT_DO), null, null, null, null);
			if(c != null && c.moveToFirst()){
				rootMiFile = new MiFile(c);
				rootMiFile.update(mResolver, rootDirFile);
			}else{
				rootMiFile = new MiFile(mResolver, rootDirFile);
			}
			// Closed here because the same variable is reused for the child query, and finally
			// closes only the last cursor.
			MoreCloseables.closeQuietly(LOG_TAG, c);
			
			// Depth 1 to 1 reads the stored direct children; the ones still left in filterMap
			// after the loop are no longer in the listing.
			c = mResolver.query(FileReq.generateUri(filePath, 1,
					1, FileReq.FileType.ALL,
					2, FileReq.ActionRule.NOT_DO), null, null, null, null);
			int filePathColumnIndex = c.getColumnIndexOrThrow("path");
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String oldPath = c.getString(filePathColumnIndex);
				MiFile miFile = new MiFile(c);
				filterMap.put(oldPath, miFile);
				c.moveToNext();
			}
			
			ArrayList<ContentValues> insert = new ArrayList<ContentValues>();
			ArrayList<ContentProviderOperation> modify = new ArrayList<ContentProviderOperation>();

			TypeDefine define = TypeDefine.getDefine();
			//更新数据库
			int folderId = MiFolder.getMap(mResolver)
					.makeFolderId(filePath);
			
			List<MiDriveFile> children = rootDirFile.getChildren();
			int typeCount = define.getTypeCount();
			int[] typeSizeLimit = define.getTypeSizeLimit();
			HashSet<String> exts = new HashSet<String>();
			HashSet<String> newFolder = new HashSet<String>();
			// size starts at the child count and drops for each deleted child; fileCount counts
			// only live files, including those without an extension.
			int size = 0;
			int fileCount = 0;
			int[] typedCounts = new int[typeCount];

			if(children != null){
				// Sorting reorders the caller's list in place, so the batch follows modify time,
				// oldest first.
				Collections.sort(children, DATE_COMPARATOR);
				size = children.size();
				for (MiDriveFile child : children) {
					if(child.isDeleted){
						size--;
						continue;
					}
					boolean isFile = child.isFile();
					String childPath = FileProvider.collatePath(child.path);
					
					// Non-file children are kept for addToDB and for the caller's subFolders.
					if(!isFile){
						newFolder.add(childPath);
					}
					
					if(filterMap.containsKey(childPath)){
						MiFile miFile = filterMap.remove(childPath);
						// folderId is applied only to children that already have rows; new
						// children are built from the listing alone.
						miFile.update(folderId, child);
						if(miFile.needCommitChange()){
							modify.add(ContentProviderOperation.newUpdate(miFile.getUri())
									.withValues(miFile.getUncommitedValues(false))
									.build());
						}
					}else{
						MiFile miFile = new MiFile(mResolver, child);
						insert.add(miFile.getUncommitedValues(false));
					}
					
					//判断文件扩展名
					if(isFile){
						String ext = MiFile.getExt(childPath, false);
						if(!TextUtils.isEmpty(ext)){
							exts.add(ext);
							// A file counts toward each type of its extension only when its size
							// reaches that type's limit; e.g. types {1,3} with limits 0 and 1000
							// and size 500 raise only typedCounts[1].
							int[] type = define.getType(ext);
							for(int index : type){
								if(typeSizeLimit[index] <= child.size){
									typedCounts[index]++;
								}
							}
						}
						fileCount++;
					}
				}
			}
			// The folder's own row stores these per-type counts together with the live child
			// count, the joined extensions and the file count.
			rootMiFile.setTypedParams(typedCounts);
			rootMiFile.setSummaryInfo(size, MiFile.getExts(exts), fileCount);
			
			//设置父目录文件夹属性
			if (rootMiFile.needCommitChange()) {
				Uri uri = rootMiFile.getUri();
				// A root without a URI has no stored row yet, so it is inserted instead of
				// updated.
				if(uri == null){
					insert.add(rootMiFile.getUncommitedValues(false));
				}else{
					modify.add(ContentProviderOperation.newUpdate(uri)
							.withValues(rootMiFile.getUncommitedValues(false))
							.build());
				}
			}
			
			//删除所有未处理的数据, 文件夹通过provider删除
			HashSet<String> deleteFolder = new HashSet<String>();
			// Leftover rows with type 0 are removed through the provider's "deletes" call by path;
			// other leftovers with a URI are deleted in the batch.
			for(MiFile miFile : filterMap.values()){
				Uri uri = miFile.getUri();
				if (miFile.getInt("type") == 0) {
					deleteFolder.add(miFile.getPath());
				} else if(uri != null){
					modify.add(ContentProviderOperation.newDelete(uri)
							.build());
				}
			}
			if(deleteFolder.size() > 0){
	            Bundle b = new Bundle();
	            ArrayList<String> deletePath = new ArrayList<String>(deleteFolder);
	            b.putStringArrayList("files", deletePath);
	            MiDriveProvider.call(mResolver, MiDriveProvider.getCallUri(),
	            		"deletes", null, b);
			}
			
			// New folders are registered before the bulk insert and the batch run.
			if (newFolder.size() > 0) {
				MiFolder.addToDB(mResolver, newFolder);
				if(subFolders != null){
					subFolders.addAll(newFolder);
				}
			}
			
			if (insert.size() > 0) {
				ContentValues[] v = new ContentValues[insert.size()];
				mResolver.bulkInsert(MiEntity.getContentUri(), insert
						.toArray(v));
			}
			if (modify.size() > 0) {
				mResolver.applyBatch(MiDriveProvider.getAuthority(), modify);
			}
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Unscheduled exception when handle MiDriveFile to DB.", e);
			return false;
		} finally {
			MoreCloseables.closeQuietly(LOG_TAG, c);
		}
	}
	
	/**
	 * Turns any exception from the worker into false after logging it.
	 */
	public boolean handleCursorFile(List<MiDriveFile> files) {
		
		try{
			_handleCursorFile(files);
			return true;
		}catch(Exception e) {
			Log.e(LOG_TAG, "Unscheduled exception when handle Cursor change to DB.", e);
			return false;
		}
	}
	
	private void _handleCursorFile(List<MiDriveFile> files) throws RemoteException, OperationApplicationException {
		if(files == null || files.isEmpty()){
			return;
		}
		ArrayList<ContentProviderOperation> modify = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentValues> insert = new ArrayList<ContentValues>();
		Cursor c = null;
		HashSet<String> folder = new HashSet<String>();
        try {
			for(MiDriveFile file : files){
				// Closing at the top of each pass frees the previous iteration's cursor; finally
				// closes the last one.
				MoreCloseables.closeQuietly(LOG_TAG, c);
				// Files without a path are skipped, which is why handleCursorModel fills in paths
				// before calling here.
				if(TextUtils.isEmpty(file.path)){
					Log.d(LOG_TAG, "no path File:"+file.name);
					continue;
				}
				String where = SQLUtility.getSelection("file_id");
				String[] args = new String[]{file.id};
				c = mResolver.query(MiFile.getContentUri(),
						null, where, args, null);
				if(c != null && c.getCount() > 0){
					c.moveToFirst();
					MiFile miFile = new MiFile(c);
					// An existing row for a deleted file becomes a batch delete; its parent is
					// still queued for rebuilding.
					if(file.isDeleted){
						modify.add(ContentProviderOperation.newDelete(
								miFile.getUri()).build());
					}else{
						miFile.update(mResolver, file);
						ContentValues uncommited = miFile.getUncommitedValues(false);
						// An update is queued only when update() left changed values.
						if(uncommited != null && uncommited.size() > 0){
							modify.add(ContentProviderOperation.newUpdate(
									miFile.getUri())
									.withValues(uncommited).build());
						}
					}
					folder.add(miFile.getParent());
				}else {
					// A deleted file with no stored row needs no work.
					if(!file.isDeleted){
						MiFile miFile = new MiFile(mResolver, file);
						insert.add(miFile.getUncommitedValues(false));
						folder.add(miFile.getParent());
					}
				}
			}
			if(!insert.isEmpty()){
				ContentValues[] v = new ContentValues[insert.size()];
				mResolver.bulkInsert(MiEntity.getContentUri(), insert
						.toArray(v));
			}
			
			if(!modify.isEmpty()){
				mResolver.applyBatch(MiDriveProvider.getAuthority(), modify);
			}
			// Folder rebuilding is asked for after the writes so the parent rows reflect them.
			if(!folder.isEmpty()){
				Bundle b = new Bundle();
				b.putStringArrayList("files", 
						new ArrayList<String>(folder));
				MiDriveProvider.call(mResolver, MiDriveProvider.getCallUri(),
						"build_folder", null, b);
			}
        }finally{
        	MoreCloseables.closeQuietly(LOG_TAG, c);
        }
	}
	
	/**
	 * 根据MiDriveFile列表进行变更, 此列表全部文件均有ID.
	 * @param files
	 * @throws Exception 失败抛异常
	 */
	public void handleCursorModel(List<MiDriveFile> files)
			throws Exception {
		if (files == null || files.isEmpty()) {
			return;
		}
		HashMap<String, MiDriveFile> updateDir = new HashMap<String, MiDriveFile>();
		HashMap<String, MiDriveFile> deleteDir = new HashMap<String, MiDriveFile>();
		HashMap<String, MiDriveFile> deleteFiles = new HashMap<String, MiDriveFile>();
		HashMap<String, MiDriveFile> updateFiles = new HashMap<String, MiDriveFile>();

		// Files are bucketed by id; a repeated id keeps only the last entry in its bucket.
		for (MiDriveFile fileInfo : files) {
			if (fileInfo.isDirectory()) {
				if (fileInfo.isDeleted) {
					deleteDir.put(fileInfo.id, fileInfo);
				} else {
					updateDir.put(fileInfo.id, fileInfo);
				}
			} else {
				if (fileInfo.isDeleted) {
					deleteFiles.put(fileInfo.id, fileInfo);
				} else {
					updateFiles.put(fileInfo.id, fileInfo);
				}
			}
		}
		// First pass: each path is derived from its parent's stored path, or from the root when
		// parentId is "0".
		appendExistPath(updateDir);
		appendExistPath(deleteDir);
		appendExistPath(updateFiles);
		appendExistPath(deleteFiles);

		HashMap<String, MiDriveFile> allFile = new HashMap<String, MiDriveFile>(
				deleteFiles);
		allFile.putAll(updateFiles);
		HashMap<String, MiDriveFile> allFolder = new HashMap<String, MiDriveFile>(
				deleteDir);
		allFolder.putAll(updateDir);
		// Second pass: entries whose parent is only in this batch take the path from it; e.g.
		// folder X at "/X" and file Y with parentId X's id get "/X/Y".
		appendNoExistPath(updateDir, allFolder);
		appendNoExistPath(deleteDir, allFolder);
		appendNoExistPath(allFile, updateDir);
		appendNoExistPath(allFile, deleteDir);	

		// Deleted folders are removed by id through the provider and are not passed to
		// _handleCursorFile.
		if (deleteDir.size() > 0) {
            Bundle b = new Bundle();
            ArrayList<String> deleteId = new ArrayList<String>(deleteDir.keySet());
            b.putStringArrayList("ids", deleteId);
            MiDriveProvider.call(mResolver, MiDriveProvider.getCallUri(),
            		"deletes_id", null, b);
		}
		ArrayList<MiDriveFile> modify = new ArrayList<MiDriveFile>();
		modify.addAll(allFile.values());
		modify.addAll(updateDir.values());

		_handleCursorFile(modify);
	}
	
	
	/**
	 * Removes from the map every key that isChild places under any of the given parent paths.
	 */
	private void reduceChild(HashMap<String, MiDriveFile> children,
			Set<String> parent, boolean includeSelf){
		Set<String> childPath = children.keySet();
		HashSet<String> del = new HashSet<String>();
		for(String child : childPath){
			for(String p : parent){
				if(isChild(child, p, includeSelf)){
					del.add(child);
					break;
				}
			}
		}
		for(String d : del){
			children.remove(d);
		}
	}
	
	/*
	 * 判断一个路径 是向下递归的子文件夹
	 * 
	 */
	private static boolean isChild(String path, String base, boolean includeSelf){
		// An empty base counts as the root, so any non-empty path is under it.
		if(TextUtils.isEmpty(path)){
			return false;
		}
		if(TextUtils.isEmpty(base)){
			return true;
		}
		// Compares the path's parent folder with base, both ending in '/'; e.g. "/a/b/c.txt" is
		// under "/a", and "/a/x" is under "/a" only when includeSelf is true.
		String pathParent = new File(path).getParent();
		if(!pathParent.endsWith("/")){
			pathParent = pathParent + "/";
		}
		if(!base.endsWith("/")){
			base = base + "/";
		}
		if(pathParent.startsWith(base)){
			if(!includeSelf && TextUtils.equals(base, pathParent)){
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * 根据MiDriveFile的ParentID, 在数据库中查询父目录的path, 据此设置自己的path
	 * @param files
	 */
	private void appendExistPath(HashMap<String, MiDriveFile> files){
		if(files == null || files.isEmpty()){
			return;
		}
		Set<String> keys = files.keySet();
		for(String key : keys){
			MiDriveFile file = files.get(key);
			String parentID = file.parentId;
			// "0" as parentId means the file sits at the root.
			if(TextUtils.equals(parentID, "0")){
				file.path = "/" + file.name;
				continue;
			}
			Cursor c = null;
			try{
				String where = SQLUtility.getSelection("file_id");
				String[] args = new String[]{parentID};
				String[] columns = new String[]{"file_id",
						"path"};
				c = mResolver.query(MiFile.getContentUri(),
						columns, where, args, null);
				if(c != null && c.moveToFirst()){
					int pathIndex = c.getColumnIndexOrThrow("path");
					String parent = c.getString(pathIndex);
					// If no parent row is found, the path stays as it was, possibly empty, for
					// appendNoExistPath to fill.
					file.path = new File(parent, file.name).getAbsolutePath();
				}
			}finally{
				MoreCloseables.closeQuietly(LOG_TAG, c);
			}
		}
	}
	
	/*
	 * 判断 AppendFiles中未被设置Path的MiDriveFile的ParentId在OriginalFiles是否存在.
	 * 如果存在且OriginalFile的path不为空. 则计算AppendFiles中的path
	 * 遇到OriginalFiles中的文件时停止查找.
	 * @param appendFiles
	 * @param originalFiles 判断ParentID的来源列表.
	 */
	private void appendNoExistPath(HashMap<String, MiDriveFile> appendFiles,
			HashMap<String, MiDriveFile> originalFiles){
		if(appendFiles == null || appendFiles.isEmpty()){
			return;
		}
		if(originalFiles == null || originalFiles.isEmpty()){
			return;
		}
		Set<String> childIds = appendFiles.keySet();
		Set<String> parentIds = originalFiles.keySet();
		boolean changed = false;
		for(String childId : childIds){
			MiDriveFile child = appendFiles.get(childId);
			for(String parentId : parentIds){
				MiDriveFile parent = originalFiles.get(parentId);
				// For each child the scan stops at the first file entry met in the map's iteration
				// order, even if a matching folder would come later.
				if(parent.isFile()){
					break;
				}
				boolean setPath = !TextUtils.isEmpty(parent.path)
						&& TextUtils.equals(parentId, child.parentId);
				// Paths already set are never overwritten, so each pass that sets changed fills at
				// least one more empty path.
				if(TextUtils.isEmpty(child.path) && setPath){
					child.path = new File(parent.path, child.name).getAbsolutePath();
					changed = true;
					break;
				}
			}
		}
		// A folder that got its path in this pass may be the parent of one visited before it.
		if(changed){
			// The recursion ends because the number of empty paths shrinks with every pass that
			// changes something.
			appendNoExistPath(appendFiles, originalFiles);
		}
	}
}
