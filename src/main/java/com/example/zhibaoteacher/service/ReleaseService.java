/*
 * Publishes a post with pictures. A start Intent supplies the title, text, theme, schedule and
 * picture list; the pictures go to the server one at a time, and the post is then sent with the
 * returned file IDs. onStartCommand stores the input and resets the per-post state, then a worker
 * thread starts the first compression. After that, control passes only through callbacks from
 * Luban, OkHttp, the project's HttpClient and Timer, and these read and write the same plain
 * fields. Progress and outcome go to HomeFragment.instance. Stop can pause, resume or end the run.
 */
package com.example.zhibaoteacher.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.example.zhibaoteacher.fragment.HomeFragment;
import com.example.zhibaoteacher.info.CollectInfo;
import com.example.zhibaoteacher.net.HttpClient;
import com.example.zhibaoteacher.net.HttpResponseHandler;
import com.example.zhibaoteacher.util.JSONUtils;
import com.example.zhibaoteacher.util.LocalData;
import com.luck.picture.lib.compress.Luban;
import com.luck.picture.lib.compress.OnCompressListener;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that publishes a post with pictures. Each picture in resultList is compressed
 * with Luban and uploaded on its own, and the returned file ID is collected. Once enough IDs
 * exist, publish() sends the post itself. The run is one chain of callbacks: each compression
 * callback calls upload, and each upload result starts the next compression, a retry, or the
 * publish. Only one picture is in flight at a time.
 */
public class ReleaseService extends Service {

    /**
     * One static client serves every instance of the service, so uploads share its connection
     * pool. Its enqueue callbacks run on OkHttp worker threads, not on the main thread.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Message code for updateHandler. Only the success path of publish() sends it.
     */
    private static final int PUBLISH_COMPLETE = 0;
    private static final int PUBLISH_FAIL = 1;
    /**
     * mTitle and mContent come from the start Intent. USERID and CLASSID are read from LocalData
     * on each start and sent as userid and classid when the post is published.
     */
    private String mTitle, mContent,USERID,CLASSID;
    /**
     * themeID is sent as themeid. themeName is only passed to HomeFragment for the progress
     * display. Both are overwritten from the Intent on each start and cleared by Stop("stop").
     */
    private String themeID = "",themeName="";//主题名称
    /**
     * The pictures to send, in order. picNum indexes this list, and the order in which uploads
     * succeed fixes the order of fileids and of the children entries that publish() pairs with
     * them.
     */
    List<LocalMedia> resultList = new ArrayList<>();
    /**
     * A one-element working list fed to Luban for the picture at picNum. It is cleared and
     * refilled before each compression, and a compression onSuccess replaces it with Luban's
     * result list. A compression onError leaves it holding the uncompressed entry.
     */
    List<LocalMedia> resultListNew = new ArrayList<>();
    /**
     * Static handle to the running service. It is set before the Intent is checked, so it points
     * at this service even for a start that stopSelf then refuses.
     */
    public static ReleaseService instance;
    /**
     * Sent unchanged as publishtime. Empty until a start Intent supplies a value.
     */
    private String publishtime = "";
    /**
     * Sent as remindtime. It starts as "0" and is replaced by the "remindtime" extra on each
     * start.
     */
    private String outTime= "0";
    /**
     * filesID and childrenIDs grow together, one entry per successful upload. The Nth file ID is
     * paired with the Nth children entry in publish().
     */
    private String filesID= "";//上传后返回的文件ID，以逗号分隔
    private String childrenIDs= "";//每张图片选的孩子ID，以_分隔
    /**
     * Sent as unsee. Both branches in publish() put the same value, so an empty string is sent as
     * an empty string.
     */
    private String unSee = "";
    /**
     * Index in resultList of the picture now being compressed or uploaded. One rule holds
     * throughout: picNum + 1 equals the number of uploaded pictures plus the number of skipped
     * ones, so when fewer IDs than needUpLoadNum exist there is always a next index.
     */
    private int picNum=0;
    /**
     * Picture count at start, never decremented. The handler compares it with needUpLoadNum to
     * tell whether any picture was skipped.
     */
    private int allPicNum=0;
    private int needUpLoadNum=0;//需要上传的图片数，某张图片上传失败被跳过时减1
    /**
     * Intent naming this service class, so stopService(updateIntent) from any callback stops this
     * service.
     */
    private Intent updateIntent = null;
    /**
     * isUpLoading becomes true once the first compression finishes. canUpLoading is the pause
     * switch: Stop("no") clears it, and onResponse and onFailure then drop results.
     */
    private boolean isUpLoading = false;
    private boolean canUpLoading = false;
    /**
     * Reset when the first picture's compression finishes, after each successful upload and when a
     * picture is skipped, so each picture gets its own 10 tries.
     */
    private int tryPicTimes = 0;//如果上传图片失败重试10次
    /**
     * Publish attempts; publish() gives up once this exceeds 2.
     */
    private int tryTimes = 0;//发布动态重试次数
    /**
     * Binding is not supported: null is returned. The service is driven through onStartCommand and
     * the static instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.e("service======","onBind");
        return null;
    }

    @Override
    public void onCreate(){
        Log.e("service======","onCreate");
        super.onCreate();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        Log.e("service======","onStartCommand");
        // The ids are read from LocalData on each start, so publish() sends the values stored at
        // the time of this start.
        USERID = new LocalData().GetStringData(ReleaseService.this,"id");
        CLASSID = new LocalData().GetStringData(ReleaseService.this,"classid");
        // Set first so that code holding ReleaseService.instance reaches this object as soon as a
        // start arrives.
        instance = this;
        // A null Intent arrives when the system restarts the service, and an Intent with no
        // CONTENT carries no post. Both end the service instead of publishing an empty post.
        if (intent == null || intent.getStringExtra("CONTENT") == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        mTitle = intent.getStringExtra("TITLE");
        mContent = intent.getStringExtra("CONTENT");
        themeID = intent.getStringExtra("themeID");
        themeName=intent.getStringExtra("themeName");
        publishtime = intent.getStringExtra("publishtime");
        unSee = intent.getStringExtra("unsee");
        outTime = intent.getStringExtra("remindtime");
        // LIST must hold at least one picture, because the compression thread reads index 0 first.
        // Its elements must be LocalMedia, since they are used as such without a check.
        resultList = (List) intent.getSerializableExtra("LIST");
        // A new post starts with no file IDs and no publish attempts left from an earlier one.
        picNum = 0;
        filesID = "";
        childrenIDs = "";
        tryTimes = 0;
        // needUpLoadNum starts equal to allPicNum. Each skipped picture lowers it by 1, and it is
        // the target count of file IDs that triggers publish().
        allPicNum = resultList.size();
        needUpLoadNum = allPicNum;
        //新建一个Intent对象
        updateIntent = new Intent(this, ReleaseService.class);
        // The runnable only starts compression of resultList.get(picNum), here index 0.
        // Compression and upload of every later picture start from the callbacks instead.
        new Thread(new updateRunnable()).start();//启动压缩线程
        // When the system later restarts the service with a null Intent, the check above stops it.
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Starts the chain for the first picture. The first attempt uses quality 60. If building or
     * launching Luban throws, the catch block repeats the attempt at quality 90 with a quieter
     * onStart.
     */
    class updateRunnable implements Runnable{
        @Override
        public void run() {
            try {
                resultListNew.clear();
                resultListNew.add(resultList.get(picNum));
                // ignoreBy(100) is Luban's size threshold in KB below which a file is kept as is.
                // The empty target dir and file name are passed unchanged to Luban.
                Luban.with(getApplicationContext()).loadMediaData(resultListNew)
                        .ignoreBy(100)
                        .isCamera(false)
                        .setCompressQuality(60)
                        .setTargetDir("")
                        .setFocusAlpha(false)
                        .setNewCompressFileName("")
                        .setCompressListener(new OnCompressListener() {
                            @Override
                            public void onStart() {
                                Log.e("图片压缩","start");
                                HomeFragment.instance.upDate();
                            }

                            @Override
                            public void onSuccess(List<LocalMedia> compressedList) {
                                Log.e("图片压缩","onSuccess");
                                resultListNew = compressedList;
                                if (resultListNew.get(0).getCompressPath() != null&&!resultListNew.get(0).getCompressPath().equals("")){
                                    if (resultListNew.get(0).getCompressPath().contains("content:")){
                                        mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getCompressPath())));
                                    }else {
                                        mFile = new File(resultListNew.get(0).getCompressPath());
                                    }
                                }else {
                                    if (resultListNew.get(0).getPath().contains("content:")){
                                        mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getPath())));
                                    }else {
                                        mFile = new File(resultListNew.get(0).getPath());
                                    }
                                }
                                // Shows the progress view with 0 done out of the total picture
                                // count before the first upload is sent.
                                HomeFragment.instance.Show("show",0,resultList.size());
                                // isUpLoading becoming true here is what lets a successful upload
                                // move on to the next picture. canUpLoading true means results are
                                // not dropped.
                                isUpLoading = true;
                                canUpLoading = true;
                                picNum=0;
                                // Resetting both counters here gives the first picture its full 10
                                // tries and publish() its full attempts. tryTimes is also reset in
                                // onStartCommand.
                                tryPicTimes = 0;
                                tryTimes = 0;
                                Log.e("图片上传重试次数归零","  发布动态失败次数每次打开service时归零");
                                // Sends the first picture. From here each upload result decides
                                // the next step.
                                upload("http://api.example:8088/api/app/uploadFile",mFile);
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e("图片压缩","onError  "+e);
                                if (resultListNew.get(0).getCompressPath() != null&&!resultListNew.get(0).getCompressPath().equals("")){
                                    if (resultListNew.get(0).getCompressPath().contains("content:")){
                                        mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getCompressPath())));
                                    }else {
                                        mFile = new File(resultListNew.get(0).getCompressPath());
                                    }
                                }else {
                                    if (resultListNew.get(0).getPath().contains("content:")){
                                        mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getPath())));
                                    }else {
                                        mFile = new File(resultListNew.get(0).getPath());
                                    }
                                }
                                // Same follow-up as onSuccess except that tryTimes is not touched
                                // here; it keeps the 0 set in onStartCommand.
                                HomeFragment.instance.Show("show",0,resultList.size());
                                isUpLoading = true;
                                canUpLoading = true;
                                picNum=0;
                                tryPicTimes = 0;
                                Log.e("图片上传重试次数归零"," 1111111");
                                upload("http://api.example:8088/api/app/uploadFile",mFile);
                            }
                        }).launch();//开始压缩
            }catch (Exception e){
                // An exception from building or launching the first compression lands here. The
                // attempt is rebuilt from resultList.get(picNum) at quality 90.
                e.printStackTrace();
                resultListNew.clear();
                resultListNew.add(resultList.get(picNum));
                Luban.with(getApplicationContext()).loadMediaData(resultListNew)
                        .ignoreBy(100)
                        .isCamera(false)
                        .setCompressQuality(90)
                        .setTargetDir("")
                        .setFocusAlpha(false)
                        .setNewCompressFileName("")
                        .setCompressListener(new OnCompressListener() {
                            @Override
                            public void onStart() {
                                Log.e("图片压缩","start2");
                            }

                            @Override
                            public void onSuccess(List<LocalMedia> compressedList) {
                                Log.e("图片压缩","onSuccess2");
                                resultListNew = compressedList;
                                if (resultListNew.get(0).getCompressPath() != null&&!resultListNew.get(0).getCompressPath().equals("")){
                                    if (resultListNew.get(0).getCompressPath().contains("content:")){
                                        mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getCompressPath())));
                                    }else {
                                        mFile = new File(resultListNew.get(0).getCompressPath());
                                    }
                                }else {
                                    if (resultListNew.get(0).getPath().contains("content:")){
                                        mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getPath())));
                                    }else {
                                        mFile = new File(resultListNew.get(0).getPath());
                                    }
                                }
                                HomeFragment.instance.Show("show",0,resultList.size());
                                isUpLoading = true;
                                canUpLoading = true;
                                picNum=0;
                                tryPicTimes = 0;
                                upload("http://api.example:8088/api/app/uploadFile",mFile);
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e("图片压缩","onError 2 "+e);
                                if (resultListNew.get(0).getCompressPath() != null&&!resultListNew.get(0).getCompressPath().equals("")){
                                    if (resultListNew.get(0).getCompressPath().contains("content:")){
                                        mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getCompressPath())));
                                    }else {
                                        mFile = new File(resultListNew.get(0).getCompressPath());
                                    }
                                }else {
                                    if (resultListNew.get(0).getPath().contains("content:")){
                                        mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getPath())));
                                    }else {
                                        mFile = new File(resultListNew.get(0).getPath());
                                    }
                                }
                                HomeFragment.instance.Show("show",0,resultList.size());
                                isUpLoading = true;
                                canUpLoading = true;
                                picNum=0;
                                tryPicTimes = 0;
                                upload("http://api.example:8088/api/app/uploadFile",mFile);
                            }
                        }).launch();//开始压缩
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, which is
     * the main thread. PUBLISH_COMPLETE is therefore handled there whichever callback thread sends
     * it.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent only after the post was published.
                case PUBLISH_COMPLETE:
                    // Fewer files to upload than pictures means at least one was skipped. Example:
                    // 3 pictures with one skipped give needUpLoadNum 2 < allPicNum 3, so
                    // ShowCant("2"); with none skipped, 3 equals 3 and the progress view is
                    // hidden.
                    if (needUpLoadNum < allPicNum) {
                        HomeFragment.instance.ShowCant("2");
                        stopService(updateIntent);
                    }else {
                        HomeFragment.instance.Show("gone",0,0);
                        stopService(updateIntent);
                    }
                    break;
            }
            // The service is stopped after any message. The stop calls inside the case only repeat
            // it.
            stopService(updateIntent);
        }
    };
    @Override
    public boolean onUnbind(Intent intent){
        Log.e("service======","onUnbind");
        return super.onUnbind(intent);
    }
    @Override
    public void onDestroy() {
        Log.e("service======","onDestroy");
        super.onDestroy();
    }
    /**
     * The file that the next upload call sends. Each compression callback overwrites it just
     * before calling upload, so it always names the picture at picNum.
     */
    File mFile;
    /**
     * Turns a content: or file: URI into a file system path. A content: URI whose query throws or
     * finds no row gives "", a path with no file, so its upload fails and counts as a failed try.
     * Any other scheme gives null. Exceptions from the query are swallowed.
     */
    public static String getPath(Context context, Uri uri) {
        // The scheme is compared without regard to case, so "CONTENT" and "content" take the same
        // branch.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { MediaStore.Images.Media.DATA };
            // The cursor is closed by try-with-resources. A null cursor throws on
            // getColumnIndexOrThrow and ends in the catch, giving "".
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Only the first row is read; a content URI names a single item.
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            }
            return "";
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // For a file: URI, the path part is already a file system path.
            return uri.getPath();
        }
        return null;
    }
    /**
     * yes：继续压缩并上传图片；no：暂停上传；stop：停止上传并清空数据
     */
    public void Stop(String type){
        if (type.equals("yes")){
            canUpLoading = true;
            Log.e("上传中picnum1===",picNum+"  resultList="+resultList.size());
            resultListNew.clear();
            // picNum is not advanced and tryPicTimes is kept, so the resumed picture continues
            // with the tries it has left.
            resultListNew.add(resultList.get(picNum));
            Luban.with(getApplicationContext()).loadMediaData(resultListNew)
                    .ignoreBy(100)
                    .isCamera(false)
                    .setCompressQuality(90)
                    .setTargetDir("")
                    .setFocusAlpha(false)
                    .setNewCompressFileName("")
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onStart() {
                            Log.e("图片压缩","start3");
                        }

                        @Override
                        public void onSuccess(List<LocalMedia> compressedList) {
                            Log.e("图片压缩","onSuccess3");
                            resultListNew = compressedList;
                            if (resultListNew.get(0).getCompressPath() != null&&!resultListNew.get(0).getCompressPath().equals("")){
                                if (resultListNew.get(0).getCompressPath().contains("content:")){
                                    mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getCompressPath())));
                                }else {
                                    mFile = new File(resultListNew.get(0).getCompressPath());
                                }
                            }else {
                                if (resultListNew.get(0).getPath().contains("content:")){
                                    mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getPath())));
                                }else {
                                    mFile = new File(resultListNew.get(0).getPath());
                                }
                            }
                            // Unlike onError below, this success path does not call Show, so the
                            // progress view keeps its current state.
                            isUpLoading = true;
                            canUpLoading = true;
                            upload("http://api.example:8088/api/app/uploadFile",mFile);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e("图片压缩","onError 3 "+e);
                            if (resultListNew.get(0).getCompressPath() != null&&!resultListNew.get(0).getCompressPath().equals("")){
                                if (resultListNew.get(0).getCompressPath().contains("content:")){
                                    mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getCompressPath())));
                                }else {
                                    mFile = new File(resultListNew.get(0).getCompressPath());
                                }
                            }else {
                                if (resultListNew.get(0).getPath().contains("content:")){
                                    mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getPath())));
                                }else {
                                    mFile = new File(resultListNew.get(0).getPath());
                                }
                            }
                            HomeFragment.instance.Show("show",0,resultList.size());
                            isUpLoading = true;
                            canUpLoading = true;
                            upload("http://api.example:8088/api/app/uploadFile",mFile);
                        }
                    }).launch();//开始压缩
        }else if (type.equals("no")){
            // An upload or compression already in flight still runs. Its reply is then dropped in
            // onResponse or onFailure, so the chain halts after at most one more request.
            canUpLoading = false;
        }else if (type.equals("stop")){
            // Clears the post data and the shared picture list. tryPicTimes, tryTimes and
            // needUpLoadNum keep their values until the next start resets them.
            canUpLoading = false;
            picNum=0;
            themeID = "";
            themeName="";
            resultList.clear();
            publishtime = "";
            outTime= "0";
            filesID= "";
            childrenIDs= "";
            unSee = "";
            // Stops the service through the same Intent the callbacks use. Any reply still in
            // flight is dropped because canUpLoading is now false.
            stopService(updateIntent);
            onDestroy();
        }
    }
    //上传图片  参数1：服务器上传地址 参数2：本地图片文件
    private void upload(String url, File file){
        // The check runs at the start of the call after a failure, so the picture gets 10 sends in
        // all (tries 0 to 9) before it is skipped. Example: 3 pictures with "f1" stored and the
        // second failing 10 times leaves needUpLoadNum 2 and 1 ID, so the third is compressed
        // next.
        if (tryPicTimes >= 10){
            tryPicTimes = 0;
            needUpLoadNum--;
            // "".split(",") yields one empty element, so an empty list is counted as 0 explicitly
            // rather than by length.
            String[] fileIDs = filesID.split(",");
            int filesIDNum;
            if (filesID.equals("")){
                filesIDNum = 0;
            }else {
                filesIDNum = fileIDs.length;
            }
            // Enough IDs for the remaining target means every picture is either uploaded or
            // skipped. Example: "f1,f2" with the third picture skipped gives 2 >= 2, so the post
            // is published with two files.
            if (filesIDNum >= needUpLoadNum){
                // When every picture was skipped, nothing can be published. Example: 1 picture
                // failing 10 times gives needUpLoadNum 0 and 0 IDs, so ShowCant("1") is called and
                // the service stops.
                if (needUpLoadNum <= 0){
                    HomeFragment.instance.ShowCant("1");
                    stopService(updateIntent);
                }else {
                    // Each path that calls publish() first raises tryTimes, because publish()
                    // counts its attempts by that field.
                    tryTimes ++;
                    publish();
                }
            }else {
                // Moves to the next picture. By the picNum rule, fewer IDs than needUpLoadNum
                // means this index is still inside resultList.
                picNum++;
                resultListNew.clear();
                resultListNew.add(resultList.get(picNum));
                // Later pictures always compress at quality 90. Both listener outcomes call
                // upload, so a compression error still leads to a send of the uncompressed file.
                Luban.with(getApplicationContext()).loadMediaData(resultListNew)
                        .ignoreBy(100)
                        .isCamera(false)
                        .setCompressQuality(90)
                        .setTargetDir("")
                        .setFocusAlpha(false)
                        .setNewCompressFileName("")
                        .setCompressListener(new OnCompressListener() {
                            @Override
                            public void onStart() {
                                Log.e("图片压缩","start4");
                            }

                            @Override
                            public void onSuccess(List<LocalMedia> compressedList) {
                                Log.e("图片压缩","onSuccess4");
                                resultListNew = compressedList;
                                if (resultListNew.get(0).getCompressPath() != null&&!resultListNew.get(0).getCompressPath().equals("")){
                                    if (resultListNew.get(0).getCompressPath().contains("content:")){
                                        mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getCompressPath())));
                                    }else {
                                        mFile = new File(resultListNew.get(0).getCompressPath());
                                    }
                                }else {
                                    if (resultListNew.get(0).getPath().contains("content:")){
                                        mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getPath())));
                                    }else {
                                        mFile = new File(resultListNew.get(0).getPath());
                                    }
                                }

                                upload("http://api.example:8088/api/app/uploadFile",mFile);
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e("图片压缩","onError 4 "+e);
                                if (resultListNew.get(0).getCompressPath() != null&&!resultListNew.get(0).getCompressPath().equals("")){
                                    if (resultListNew.get(0).getCompressPath().contains("content:")){
                                        mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getCompressPath())));
                                    }else {
                                        mFile = new File(resultListNew.get(0).getCompressPath());
                                    }
                                }else {
                                    if (resultListNew.get(0).getPath().contains("content:")){
                                        mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getPath())));
                                    }else {
                                        mFile = new File(resultListNew.get(0).getPath());
                                    }
                                }

                                upload("http://api.example:8088/api/app/uploadFile",mFile);
                            }
                        }).launch();//开始压缩
            }
        }else {
            // Every picture is sent with the image/png type whatever its real format. The file is
            // read from disk when the request body is written.
            RequestBody fileBody = RequestBody.create(MediaType.parse("image/png"), file);
            // The picture goes in the "file" part under its own file name, beside two fixed form
            // fields.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(),fileBody)
                    .addFormDataPart("needadjust", "0")
                    .addFormDataPart("uploadsource", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            // enqueue returns at once. onFailure and onResponse run later on an OkHttp thread, and
            // exactly one of them runs per call.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("======",String.valueOf(e));
                    // While paused or stopped the failure is dropped, as a reply is in onResponse.
                    if (!canUpLoading){
                        return;
                    }
                    // The retry is counted and the same picture is recompressed and re-sent at
                    // once, with no delay between tries.
                    tryPicTimes ++;
                    resultListNew.clear();
                    resultListNew.add(resultList.get(picNum));
                    Luban.with(getApplicationContext()).loadMediaData(resultListNew)
                            .ignoreBy(100)
                            .isCamera(false)
                            .setCompressQuality(90)
                            .setTargetDir("")
                            .setFocusAlpha(false)
                            .setNewCompressFileName("")
                            .setCompressListener(new OnCompressListener() {
                                @Override
                                public void onStart() {
                                    Log.e("图片压缩","start7");
                                }

                                @Override
                                public void onSuccess(List<LocalMedia> compressedList) {
                                    Log.e("图片压缩","onSuccess7");
                                    resultListNew = compressedList;
                                    if (resultListNew.get(0).getCompressPath() != null&&!resultListNew.get(0).getCompressPath().equals("")){
                                        if (resultListNew.get(0).getCompressPath().contains("content:")){
                                            mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getCompressPath())));
                                        }else {
                                            mFile = new File(resultListNew.get(0).getCompressPath());
                                        }
                                    }else {
                                        if (resultListNew.get(0).getPath().contains("content:")){
                                            mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getPath())));
                                        }else {
                                            mFile = new File(resultListNew.get(0).getPath());
                                        }
                                    }
                                    upload("http://api.example:8088/api/app/uploadFile",mFile);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Log.e("图片压缩","onError 7 "+e);
                                    if (resultListNew.get(0).getCompressPath() != null&&!resultListNew.get(0).getCompressPath().equals("")){
                                        if (resultListNew.get(0).getCompressPath().contains("content:")){
                                            mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getCompressPath())));
                                        }else {
                                            mFile = new File(resultListNew.get(0).getCompressPath());
                                        }
                                    }else {
                                        if (resultListNew.get(0).getPath().contains("content:")){
                                            mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getPath())));
                                        }else {
                                            mFile = new File(resultListNew.get(0).getPath());
                                        }
                                    }
                                    upload("http://api.example:8088/api/app/uploadFile",mFile);
                                }
                            }).launch();//开始压缩
                }
                //上传返回信息
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body can be read only once; its text is parsed below and logged.
                    String responseData = response.body().string();
                    try {
                        JSONObject jsonData = new JSONObject(responseData);
                        Log.e("上传图片===",responseData);
                        // optString returns "" for a missing key, so a reply without code, msg or
                        // fileid falls through to the generic retry branch unless msg is
                        // "success".
                        String code = jsonData.optString("code");
                        String msg = jsonData.optString("msg");
                        String fileID = jsonData.optString("fileid");
                        // The pause check follows parsing, so while paused a reply that is valid
                        // JSON is dropped here, and one that is not is dropped in the catch.
                        if (!canUpLoading){
                            return;
                        }
                        // Success is decided by msg alone; the skip cases below are decided by
                        // code.
                        if (msg.equals("success")){
                            // This picture is done, so the next one gets its own 10 tries.
                            tryPicTimes = 0;
                            // The first ID starts the lists without a separator. Later ones are
                            // appended after "," and "_". Example: "f1" then "f1,f2", with
                            // children "7" then "7_00000".
                            if (filesID.equals("")){
                                filesID = fileID;
                                // This guards the index. If it fails, the file ID is stored
                                // without a children entry, and publish() then leaves that file
                                // out of collect2childrenidlist.
                                if (picNum < resultList.size()){
                                    // The picture's getCutPath value is stored as its children
                                    // entry, and "00000" marks a picture with none.
                                    if (resultList.get(picNum).getCutPath() != null&&!resultList.get(picNum).getCutPath().equals("")){
                                        childrenIDs = resultList.get(picNum).getCutPath();
                                    }else {
                                        childrenIDs = "00000";
                                    }
                                }
                            }else {
                                filesID = filesID+","+fileID;
                                if (picNum < resultList.size()){
                                    if (resultList.get(picNum).getCutPath() != null&&!resultList.get(picNum).getCutPath().equals("")){
                                        childrenIDs = childrenIDs+"_"+resultList.get(picNum).getCutPath();
                                    }else {
                                        childrenIDs = childrenIDs+"_00000";
                                    }
                                }
                            }
                            // The count of stored IDs after this success, taken the same way as in
                            // upload.
                            String[] fileIDs = filesID.split(",");
                            int filesIDNum;
                            if (filesID.equals("")){
                                filesIDNum = 0;
                            }else {
                                filesIDNum = fileIDs.length;
                            }
                            // Example: 3 pictures and none skipped. After the first success, 1 <
                            // 3, so progress shows 1 of 3 and picNum goes to 1. After the third
                            // success, 3 is not below 3, so the post is published.
                            if (filesIDNum < needUpLoadNum){
                                // picNum + 1 is the 1-based position of the picture just uploaded,
                                // reported with the total, the theme name and the title.
                                HomeFragment.instance.upDate1(picNum+1,resultList.size(),themeName,mTitle);
                                // Both flags must hold to move on. isUpLoading is set by the first
                                // compression, and canUpLoading is lowered by Stop.
                                if (isUpLoading&&canUpLoading){
                                    Log.e("上传中图片没传完picnum===",picNum+"  resultList="+resultList.size());
                                    // Safe by the picNum rule: fewer IDs than needUpLoadNum means
                                    // unprocessed pictures remain.
                                    picNum++;
                                    resultListNew.clear();
                                    resultListNew.add(resultList.get(picNum));
                                    Luban.with(getApplicationContext()).loadMediaData(resultListNew)
                                            .ignoreBy(100)
                                            .isCamera(false)
                                            .setCompressQuality(90)
                                            .setTargetDir("")
                                            .setFocusAlpha(false)
                                            .setNewCompressFileName("")
                                            .setCompressListener(new OnCompressListener() {
                                                @Override
                                                public void onStart() {
                                                    Log.e("图片压缩","start4");
                                                }

                                                @Override
                                                public void onSuccess(List<LocalMedia> compressedList) {
                                                    Log.e("图片压缩","onSuccess4");
                                                    resultListNew = compressedList;
                                                    if (resultListNew.get(0).getCompressPath() != null&&!resultListNew.get(0).getCompressPath().equals("")){
                                                        if (resultListNew.get(0).getCompressPath().contains("content:")){
                                                            mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getCompressPath())));
                                                        }else {
                                                            mFile = new File(resultListNew.get(0).getCompressPath());
                                                        }
                                                    }else {
                                                        if (resultListNew.get(0).getPath().contains("content:")){
                                                            mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getPath())));
                                                        }else {
                                                            mFile = new File(resultListNew.get(0).getPath());
                                                        }
                                                    }

                                                    upload("http://api.example:8088/api/app/uploadFile",mFile);
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    Log.e("图片压缩","onError 4 "+e);
                                                    if (resultListNew.get(0).getCompressPath() != null&&!resultListNew.get(0).getCompressPath().equals("")){
                                                        if (resultListNew.get(0).getCompressPath().contains("content:")){
                                                            mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getCompressPath())));
                                                        }else {
                                                            mFile = new File(resultListNew.get(0).getCompressPath());
                                                        }
                                                    }else {
                                                        if (resultListNew.get(0).getPath().contains("content:")){
                                                            mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getPath())));
                                                        }else {
                                                            mFile = new File(resultListNew.get(0).getPath());
                                                        }
                                                    }

                                                    upload("http://api.example:8088/api/app/uploadFile",mFile);
                                                }
                                            }).launch();//开始压缩
                            }
                            }else {
                                // tryTimes goes from 0 to 1 here, so publish() sends the post; the
                                // existing retry rules then allow one more attempt.
                                if (canUpLoading){
                                    tryTimes ++;
                                    publish();
                                }else {
                                    stopService(updateIntent);
                                }

                            }
                        }else if (code.equals("1027")){
                            needUpLoadNum--;
                            String[] fileIDs = filesID.split(",");
                            int filesIDNum;
                            if (filesID.equals("")){
                                filesIDNum = 0;
                            }else {
                                filesIDNum = fileIDs.length;
                            }
                            if (filesIDNum >= needUpLoadNum){
                                if (needUpLoadNum <= 0){
                                    HomeFragment.instance.ShowCant("1");
                                    stopService(updateIntent);
                                }else {
                                    tryTimes ++;
                                    publish();
                                }
                            }else {
                                picNum++;
                                resultListNew.clear();
                                resultListNew.add(resultList.get(picNum));
                                Luban.with(getApplicationContext()).loadMediaData(resultListNew)
                                        .ignoreBy(100)
                                        .isCamera(false)
                                        .setCompressQuality(90)
                                        .setTargetDir("")
                                        .setFocusAlpha(false)
                                        .setNewCompressFileName("")
                                        .setCompressListener(new OnCompressListener() {
                                            @Override
                                            public void onStart() {
                                                Log.e("图片压缩","start4");
                                            }

                                            @Override
                                            public void onSuccess(List<LocalMedia> compressedList) {
                                                Log.e("图片压缩","onSuccess4");
                                                resultListNew = compressedList;
                                                if (resultListNew.get(0).getCompressPath() != null&&!resultListNew.get(0).getCompressPath().equals("")){
                                                    if (resultListNew.get(0).getCompressPath().contains("content:")){
                                                        mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getCompressPath())));
                                                    }else {
                                                        mFile = new File(resultListNew.get(0).getCompressPath());
                                                    }
                                                }else {
                                                    if (resultListNew.get(0).getPath().contains("content:")){
                                                        mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getPath())));
                                                    }else {
                                                        mFile = new File(resultListNew.get(0).getPath());
                                                    }
                                                }

                                                upload("http://api.example:8088/api/app/uploadFile",mFile);
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                Log.e("图片压缩","onError 4 "+e);

                                                if (resultListNew.get(0).getCompressPath() != null&&!resultListNew.get(0).getCompressPath().equals("")){
                                                    if (resultListNew.get(0).getCompressPath().contains("content:")){
                                                        mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getCompressPath())));
                                                    }else {
                                                        mFile = new File(resultListNew.get(0).getCompressPath());
                                                    }
                                                }else {
                                                    if (resultListNew.get(0).getPath().contains("content:")){
                                                        mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getPath())));
                                                    }else {
                                                        mFile = new File(resultListNew.get(0).getPath());
                                                    }
                                                }


                                                upload("http://api.example:8088/api/app/uploadFile",mFile);
                                            }
                                        }).launch();//开始压缩
                            }
                        }else if (code.equals("1029")){
                            needUpLoadNum--;
                            String[] fileIDs = filesID.split(",");
                            int filesIDNum;
                            if (filesID.equals("")){
                                filesIDNum = 0;
                            }else {
                                filesIDNum = fileIDs.length;
                            }
                            if (filesIDNum >= needUpLoadNum){
                                if (needUpLoadNum <= 0){
                                    HomeFragment.instance.ShowCant("1");
                                    stopService(updateIntent);
                                }else {
                                    tryTimes ++;
                                    publish();
                                }
                            }else {
                                picNum++;
                                resultListNew.clear();
                                resultListNew.add(resultList.get(picNum));
                                Luban.with(getApplicationContext()).loadMediaData(resultListNew)
                                        .ignoreBy(100)
                                        .isCamera(false)
                                        .setCompressQuality(90)
                                        .setTargetDir("")
                                        .setFocusAlpha(false)
                                        .setNewCompressFileName("")
                                        .setCompressListener(new OnCompressListener() {
                                            @Override
                                            public void onStart() {
                                                Log.e("图片压缩","start4");
                                            }

                                            @Override
                                            public void onSuccess(List<LocalMedia> compressedList) {
                                                Log.e("图片压缩","onSuccess4");
                                                resultListNew = compressedList;
                                                if (resultListNew.get(0).getCompressPath() != null&&!resultListNew.get(0).getCompressPath().equals("")){
                                                    if (resultListNew.get(0).getCompressPath().contains("content:")){
                                                        mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getCompressPath())));
                                                    }else {
                                                        mFile = new File(resultListNew.get(0).getCompressPath());
                                                    }
                                                }else {
                                                    if (resultListNew.get(0).getPath().contains("content:")){
                                                        mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getPath())));
                                                    }else {
                                                        mFile = new File(resultListNew.get(0).getPath());
                                                    }
                                                }

                                                upload("http://api.example:8088/api/app/uploadFile",mFile);
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                Log.e("图片压缩","onError 4 "+e);

                                                if (resultListNew.get(0).getCompressPath() != null&&!resultListNew.get(0).getCompressPath().equals("")){
                                                    if (resultListNew.get(0).getCompressPath().contains("content:")){
                                                        mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getCompressPath())));
                                                    }else {
                                                        mFile = new File(resultListNew.get(0).getCompressPath());
                                                    }
                                                }else {
                                                    if (resultListNew.get(0).getPath().contains("content:")){
                                                        mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getPath())));
                                                    }else {
                                                        mFile = new File(resultListNew.get(0).getPath());
                                                    }
                                                }


                                                upload("http://api.example:8088/api/app/uploadFile",mFile);
                                            }
                                        }).launch();//开始压缩
                            }
                        }else {
                            tryPicTimes ++;
                            resultListNew.clear();
                            resultListNew.add(resultList.get(picNum));
                            Luban.with(getApplicationContext()).loadMediaData(resultListNew)
                                    .ignoreBy(100)
                                    .isCamera(false)
                                    .setCompressQuality(90)
                                    .setTargetDir("")
                                    .setFocusAlpha(false)
                                    .setNewCompressFileName("")
                                    .setCompressListener(new OnCompressListener() {
                                        @Override
                                        public void onStart() {
                                            Log.e("图片压缩","start5");
                                        }

                                        @Override
                                        public void onSuccess(List<LocalMedia> compressedList) {
                                            Log.e("图片压缩","onSuccess5");
                                            resultListNew = compressedList;
                                            if (resultListNew.get(0).getCompressPath() != null&&!resultListNew.get(0).getCompressPath().equals("")){
                                                if (resultListNew.get(0).getCompressPath().contains("content:")){
                                                    mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getCompressPath())));
                                                }else {
                                                    mFile = new File(resultListNew.get(0).getCompressPath());
                                                }
                                            }else {
                                                if (resultListNew.get(0).getPath().contains("content:")){
                                                    mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getPath())));
                                                }else {
                                                    mFile = new File(resultListNew.get(0).getPath());
                                                }
                                            }
                                            upload("http://api.example:8088/api/app/uploadFile",mFile);
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            Log.e("图片压缩","onError 5 "+e);
                                            if (resultListNew.get(0).getCompressPath() != null&&!resultListNew.get(0).getCompressPath().equals("")){
                                                if (resultListNew.get(0).getCompressPath().contains("content:")){
                                                    mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getCompressPath())));
                                                }else {
                                                    mFile = new File(resultListNew.get(0).getCompressPath());
                                                }
                                            }else {
                                                if (resultListNew.get(0).getPath().contains("content:")){
                                                    mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getPath())));
                                                }else {
                                                    mFile = new File(resultListNew.get(0).getPath());
                                                }
                                            }
                                            upload("http://api.example:8088/api/app/uploadFile",mFile);
                                        }
                                    }).launch();//开始压缩
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                        // A reply that is not JSON is a failed try too, dropped while paused or
                        // stopped like any other reply.
                        if (!canUpLoading){
                            return;
                        }
                        tryPicTimes ++;
                        // The same picture is recompressed and re-sent, and upload applies the
                        // 10-try limit.
                        resultListNew.clear();
                        resultListNew.add(resultList.get(picNum));
                        Luban.with(getApplicationContext()).loadMediaData(resultListNew)
                                .ignoreBy(100)
                                .isCamera(false)
                                .setCompressQuality(90)
                                .setTargetDir("")
                                .setFocusAlpha(false)
                                .setNewCompressFileName("")
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onStart() {
                                        Log.e("图片压缩","start6");
                                    }

                                    @Override
                                    public void onSuccess(List<LocalMedia> compressedList) {
                                        Log.e("图片压缩","onSuccess6");
                                        resultListNew = compressedList;
                                        if (resultListNew.get(0).getCompressPath() != null&&!resultListNew.get(0).getCompressPath().equals("")){
                                            if (resultListNew.get(0).getCompressPath().contains("content:")){
                                                mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getCompressPath())));
                                            }else {
                                                mFile = new File(resultListNew.get(0).getCompressPath());
                                            }
                                        }else {
                                            if (resultListNew.get(0).getPath().contains("content:")){
                                                mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getPath())));
                                            }else {
                                                mFile = new File(resultListNew.get(0).getPath());
                                            }
                                        }

                                        upload("http://api.example:8088/api/app/uploadFile",mFile);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Log.e("图片压缩","onError 6 "+e);
                                        if (resultListNew.get(0).getCompressPath() != null&&!resultListNew.get(0).getCompressPath().equals("")){
                                            if (resultListNew.get(0).getCompressPath().contains("content:")){
                                                mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getCompressPath())));
                                            }else {
                                                mFile = new File(resultListNew.get(0).getCompressPath());
                                            }
                                        }else {
                                            if (resultListNew.get(0).getPath().contains("content:")){
                                                mFile = new File(getPath(getApplicationContext(),Uri.parse(resultListNew.get(0).getPath())));
                                            }else {
                                                mFile = new File(resultListNew.get(0).getPath());
                                            }
                                        }
                                        upload("http://api.example:8088/api/app/uploadFile",mFile);
                                    }
                                }).launch();//开始压缩
                    }
                }
            });
        }
    }
    /**
     * Publishes the post with the collected file IDs. Callers increment tryTimes before calling.
     * After a reset to 0, the first call sees 1 and posts. The 1-second retry after a failure sees
     * 2 and posts once more; the retry after that sees 3 and gives up with "tryFail".
     */
    private void publish(){
        // With no uploaded file there is nothing to attach. "tryFail" is shown and no request is
        // sent.
        if (filesID.equals("")){
            HomeFragment.instance.ShowCant("tryFail");
        }else {
            // Example: after one failed post, tryTimes is 2 and the post is sent once more. After
            // a second failure it reaches 3 and the run ends here.
            if (tryTimes > 2){
                HomeFragment.instance.ShowCant("tryFail");
                stopService(updateIntent);
            }else {
                // The IDs are split again so that each file can be paired with the children entry
                // at the same position.
                String[] fileIDs = filesID.split(",");
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("userid", USERID);
                map.put("classid", CLASSID);
                map.put("type", "1");
                map.put("themeid", themeID);
                map.put("publishtime", publishtime);
                if (unSee.equals("")) {
                    map.put("unsee", "");
                } else {
                    map.put("unsee", unSee);
                }
                // remindtime is "0" unless the start Intent supplied another value.
                map.put("remindtime", outTime);
                map.put("fileids", filesID);
                map.put("title", mTitle);
                map.put("content", mContent);
                map.put("voicefileid", "");
                map.put("openflag", "1");
                // Pairs file i with children token i. Example: "f1,f2,f3" with "7_00000_9" gives
                // f1 with "7", f2 with "" and f3 with "9". A children entry that itself contained
                // "_" would shift every later pair.
                List<CollectInfo> collect2childrenidList = new ArrayList<>();
                String[] childrenTokens = childrenIDs.split("_");
                for (int i = 0; i < fileIDs.length; i++) {
                    CollectInfo itemCollect = new CollectInfo();
                    itemCollect.setFileid(fileIDs[i]);
                    // A file with no matching token is still sent in fileids but gets no entry in
                    // this list.
                    if (i < childrenTokens.length) {
                        //未选择孩子的图片以00000占位，这里转为空字符串
                        if (childrenTokens[i].equals("00000")) {
                            itemCollect.setChildrenids("");
                        } else {
                            itemCollect.setChildrenids(childrenTokens[i]);
                        }
                        collect2childrenidList.add(itemCollect);
                    }
                }
                // The list is turned into a JSON string and parsed back, so the map holds a
                // JSONArray rather than a quoted string.
                String itemCollectList = JSONUtils.toJson(collect2childrenidList, 0);
                try {
                    map.put("collect2childrenidlist", new JSONArray(itemCollectList));
                    Log.e("发布动态maps===", String.valueOf(map));
                    // The whole map is posted through the project's HttpClient. The outcome
                    // decides between completion, a delayed retry and giving up.
                    HttpClient.post(getApplicationContext(), "http://api.example:8088/api/app/addReplay", map, new HttpResponseHandler() {
                        @Override
                        public void onSuccess(String result) {
                            super.onSuccess(result);
                            // An empty reply does nothing more: no retry is scheduled and the
                            // service keeps running.
                            if (!TextUtils.isEmpty(result)) {
                                Log.e("发布动态===", result);
                                try {
                                    JSONObject json = new JSONObject(result);
                                    // getString throws when msg is missing, which sends such a
                                    // reply to the catch below and its retry.
                                    if (json.getString("msg").equals("success")) {
                                        // The published IDs are cleared so that a later run starts
                                        // empty. need_refesh is stored as "yes" in LocalData.
                                        picNum = 0;
                                        filesID = "";
                                        childrenIDs = "";
                                        new LocalData().SaveData(getApplicationContext(),"need_refesh","yes");
                                        // The completion is handed to updateHandler, so
                                        // HomeFragment is updated and the service stopped on the
                                        // main thread.
                                        Message message = updateHandler.obtainMessage();
                                        message.what = PUBLISH_COMPLETE;
                                        updateHandler.sendMessage(message);
                                    } else {
                                        // A reply other than success retries after 1 second on a
                                        // Timer thread. With tryTimes at 1, the retry raises it to
                                        // 2 and posts again; a second failure gives up.
                                        new Timer().schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                tryTimes ++;
                                                publish();
                                            }
                                        }, 1000);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A reply that is not JSON is retried like a refused one.
                                    new Timer().schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            tryTimes ++;
                                            publish();
                                        }
                                    }, 1000);
                                }
                            }

                        }

                        @Override
                        public void onFailure(Request request, IOException e) {
                            super.onFailure(request, e);
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    tryTimes ++;
                                    publish();
                                }
                            }, 1000);
                        }
                    });
                } catch (JSONException e) {
                    // If the list cannot be parsed into a JSONArray, nothing is posted and no
                    // retry is scheduled.
                    e.printStackTrace();
                }
            }
        }
    }
}
