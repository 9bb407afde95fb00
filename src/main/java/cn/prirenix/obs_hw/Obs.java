/*
 * Exposes an OBS storage client to uni-app JavaScript, with every call tied to a caller-chosen
 * key. init creates one ObsClient per key in a shared map. uploadFile looks that client up and
 * runs a resumable upload on a background task, using the same key as the object name. While the
 * upload runs, each progress snapshot is stored under the key for getProgressStatus to read. A
 * successful upload removes both map entries and closes the client, as does cancel for the client
 * only, so init must run again before that key is reused.
 */
package cn.prirenix.obs_hw;

import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.obs.services.ObsClient;
import com.obs.services.exception.ObsException;
import com.obs.services.model.CompleteMultipartUploadResult;
import com.obs.services.model.ProgressListener;
import com.obs.services.model.ProgressStatus;
import com.obs.services.model.UploadFileRequest;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Obs extends UniModule {
    String TAG = "Obs";
    /**
     * Static and synchronized, so all module instances and the UI and background threads see one
     * client per key.
     */
    private static Map<String, ObsClient> clientMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds only the latest progress snapshot per key; the upload thread writes it and
     * getProgressStatus reads it.
     */
    private static Map<String, ProgressStatus> statusMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * 初始化obs连接
     * 参数：
     * {
     * ak:
     * sk:
     * endPoint:
     * key:自定义key值，此key用来关联上传文件
     * }
     * 回调：
     * {code:0,msg:''}
     */
    @UniJSMethod(uiThread = false)
    public void init(JSONObject json, UniJSCallback callback) {
        String key = json.getString("key");
        Log.e(TAG, "testAsyncFunc--" + key);
        JSONObject ret = new JSONObject();
        // A null, empty or whitespace-only key is rejected before any client is made, and the
        // early return stops a second callback.
        if (key == null || "".equals(key.trim())) {
            ret.put("code", 1);
            ret.put("msg", "key 不能为空");
            if (callback != null) {
                callback.invoke(ret);
            }
            return;
        }
        // An existing client for the key is kept and code 1 is returned; cancel or a finished
        // upload must free the key first.
        if (clientMap.get(key) != null) {
            ret.put("code", 1);
            ret.put("msg", "请勿重复初始化");
        } else {
            String ak = json.getString("ak");
            String sk = json.getString("sk");
            String endPoint = json.getString("endPoint");
            // ak, sk and endPoint go to the client unchecked, so bad credentials only show up when
            // an upload runs.
            ObsClient obsClient = new ObsClient(ak, sk, endPoint);
            clientMap.put(key, obsClient);
            ret.put("code", 0);
            ret.put("msg", "成功");
        }
        if (callback != null) {
            callback.invoke(ret);
        }
    }

    /**
     * 查询当前进度
     * 参数：
     * {
     * key:
     * }
     * 回调：
     * {code:0，msg:'成功',data:{进度状态}}
     */
    @UniJSMethod(uiThread = false)
    public void getProgressStatus(JSONObject json, UniJSCallback callback) {
        Log.e(TAG, "获取当前进度--" + json);
        JSONObject ret = new JSONObject();
        String key = json.getString("key");
        if (key == null || "".equals(key.trim())) {
            ret.put("code", 1);
            ret.put("msg", "key 不能为空");
        } else {
            // Null before the first progress event and again after a successful upload removes the
            // entry, so both cases answer code 1.
            ProgressStatus ps = statusMap.get(key);
            if (ps == null) {
                ret.put("code", 1);
                ret.put("msg", "未查询到对应数据");
            } else {
                ret.put("code", 0);
                ret.put("msg", "成功");
                ret.put("data", ps);
            }
        }

        if (callback != null) {
            callback.invoke(ret);
        }
    }

    /**
     * 取消任务
     * 参数：
     * {
     * key:
     * }
     * 回调：
     * {code:0，msg:'成功'}
     */
    @UniJSMethod(uiThread = false)
    public void cancel(JSONObject json, UniJSCallback callback) {
        Log.e(TAG, "取消任务--" + json);
        JSONObject ret = new JSONObject();
        String key = json.getString("key");
        if (key == null || "".equals(key.trim())) {
            ret.put("code", 1);
            ret.put("msg", "key 不能为空");
        } else {
            ObsClient client = clientMap.get(key);
            if (client == null) {
                ret.put("code", 1);
                ret.put("msg", "取消失败,obsClient不存在");
            } else {
                // The entry is removed before close, so a failing close still frees the key and
                // still answers code 0; the progress entry in statusMap is left in place.
                clientMap.remove(key);
                try {
                    client.close();
                } catch (IOException e) {
                    Log.i("取消任务失败", e.toString());
                    e.printStackTrace();
                }
                ret.put("code", 0);
                ret.put("msg", "成功");
            }
        }

        if (callback != null) {
            callback.invoke(ret);
        }
    }

    /**
     * 上传文件
     * 参数：
     * {
     * key:自定义key值，此key用来关联obsClient实例
     * bucket:obs桶
     * path:文件本地路径
     * partSize:断点续传块大小
     * checkpointFile:断点续传文件路径
     * enableCheckSum:开启校验
     * }
     * 回调：
     * {code:0，msg:'上传完成',data:{上传后CompleteMultipartUploadResult对象}}
     * {code:1，msg:'上传失败,data:'失败信息'}
     */
    @UniJSMethod(uiThread = true)
    public void uploadFile(JSONObject json, final UniJSCallback callback) {
        Log.e(TAG, "上传参数--" + json);
        final String key = json.getString("key");
        // No blank-key check is needed here, because init never stores a blank key and the lookup
        // simply finds no client.
        final ObsClient obsClient = clientMap.get(key);
        if (obsClient == null) {
            JSONObject ret = new JSONObject();
            ret.put("code", 1);
            ret.put("msg", "上传失败,请先初始化");
            callback.invoke(ret);
            return;
        }
        String bucket = json.getString("bucket");
        // The key is used both to find the client and as the object name inside the bucket.
        final UploadFileRequest request = new UploadFileRequest(bucket, key);// 根据桶名和对象名创建request
        request.setUploadFile(json.getString("path"));// 设置需要上传的本地文件的完整路径
        request.setTaskNum(1);// 设置并发上传任务数
        request.setPartSize(json.getLong("partSize"));// 单位为byte
        // Checkpointing is always on, so an interrupted upload of the same file can resume from
        // the recorded parts.
        request.setEnableCheckpoint(true);// 开启断点续传模式
        String checkpointFile = json.getString("checkpointFile");
        Boolean enableCheckSum = json.getBoolean("enableCheckSum");
        // 设置断点续传记录文件
        if (checkpointFile != null && !"".equals(checkpointFile.trim())) {
            request.setCheckpointFile(checkpointFile);
        }
        // The checksum setting is left at the SDK default unless the caller passes the flag.
        if (enableCheckSum != null) {
            request.setEnableCheckSum(enableCheckSum);// 开启上传校验
        }

        // The SDK calls this during the upload, and each call overwrites the previous snapshot for
        // the key.
        request.setProgressListener(new ProgressListener() { // 设置进度回调
            @Override
            public void progressChanged(ProgressStatus status) {
                Log.i("上传中", "AverageSpeed:" + status.getAverageSpeed());
                Log.i("上传中", "TransferPercentage:" + status.getTransferPercentage());
                if (status != null) {
                    statusMap.put(key, status);
                    Log.i("存状态", "status:" + status.toString());
                }
            }
        });
        request.setProgressInterval(json.getLong("progressInterval"));
        // 进行文件上传
        try {
            // The method runs on the UI thread (uiThread = true), so the blocking upload is moved
            // to a background task and the callback fires from that thread.
            AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... params) {
                    Log.i("asyncTask 开始上传", "result:");
                    CompleteMultipartUploadResult result = null;
                    try {
                        result = obsClient.uploadFile(request);
                        Log.i("asyncTask 上传完成", "result:" + result);
                        if (callback != null) {
                            JSONObject ret = new JSONObject();
                            ret.put("code", 0);
                            ret.put("msg", "上传完成");
                            ret.put("data", result);
                            callback.invoke(ret);
                        }
                        // Clearing both maps and closing the client after success lets init accept
                        // the same key again.
                        statusMap.remove(key);
                        clientMap.remove(key);
                        obsClient.close();
                    } catch (IOException e)   {
                        Log.i("上传异常IOException", "result:");
                    }   catch (Exception e){
                        Log.i("上传完成Exception", "result:");
                        // Only a failed upload answers here; after success the callback was already invoked.
                        if (callback != null && result == null) {
                            JSONObject ret = new JSONObject();
                            ret.put("code", 1);
                            ret.put("msg", "上传失败");
                            ret.put("data", e.toString());
                            callback.invoke(ret);
                        }
                    }
                    return null;
                }
            };
            // The call returns at once, and the result reaches JavaScript later through the
            // callback.
            task.execute("");
        } catch (ObsException e) {
            Log.e("ObsException", String.valueOf(e.getResponseCode()));
            Log.e("ObsException", e.toString());
            JSONObject ret = new JSONObject();
            ret.put("code", 1);
            ret.put("msg", "上传失败");
            ret.put("data", e.toString());
            callback.invoke(ret);
        } catch (Exception e) {
            // 捕获其他异常
            e.printStackTrace();
        }
    }
}
