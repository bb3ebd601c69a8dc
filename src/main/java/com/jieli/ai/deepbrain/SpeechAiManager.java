/*
 * Couples a speech recognizer and synthesizer from a SpeechAiFactory with a remote NLP HTTP
 * service and a push-message channel, and reports to registered SpeechAiListeners through a
 * CallBacker. A turn runs startAsr, then writeData, then the ASR callback's onResult. That
 * callback either answers a local navigation command or sends the recognized text through
 * requestNlp. The parsed reply becomes a DomainResult, which the factory's handler turns into a
 * SpeechAiResult for dispatchSpeechAiResult. An optional timeout armed by startAsr shares a
 * Handler and the in-flight OkHttp Call with every path that stops it, and the Config set in the
 * constructor supplies location, extra params and the synthesis save path.
 */
package com.jieli.ai.deepbrain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.jieli.ai.deepbrain.internal.CallBacker;
import com.jieli.ai.deepbrain.internal.HttpNetworkModule;
import com.jieli.ai.deepbrain.internal.json.meta.ApiAccount;
import com.jieli.ai.deepbrain.internal.json.meta.SecurityToken;
import com.jieli.ai.deepbrain.internal.json.meta.request.NlpData;
import com.jieli.ai.deepbrain.internal.json.meta.request.RequestHead;
import com.jieli.ai.deepbrain.internal.json.meta.request.RequestLocation;
import com.jieli.ai.deepbrain.internal.json.meta.request.ServiceRequest;
import com.jieli.ai.deepbrain.internal.json.meta.response.CommandData;
import com.jieli.ai.deepbrain.internal.json.meta.response.ServiceResponse;
import com.jieli.ai.deepbrain.mpush.jieli.MPushCallback;
import com.jieli.ai.deepbrain.mpush.jieli.MPushManager;
import com.jieli.ai.deepbrain.mpush.jieli.MPushReceiver;
import com.jieli.ai.deepbrain.utils.SecretUtil;
import com.jieli.jlAI.bean.AISpeechError;
import com.jieli.jlAI.bean.DomainResult;
import com.jieli.jlAI.bean.Instruction;
import com.jieli.jlAI.bean.NavigationBean;
import com.jieli.jlAI.bean.NluResult;
import com.jieli.jlAI.bean.SpeechAiResult;
import com.jieli.jlAI.interfaces.Config;
import com.jieli.jlAI.interfaces.IEnableConfigFunc;
import com.jieli.jlAI.interfaces.INluHandler;
import com.jieli.jlAI.interfaces.ISpeechAiFunc;
import com.jieli.jlAI.interfaces.ParamConfigAction;
import com.jieli.jlAI.interfaces.SpeechAiListener;
import com.jieli.jlAI.interfaces.asr.AsrCallback;
import com.jieli.jlAI.interfaces.tts.TtsCallback;
import com.jieli.jlAI.util.CodeUtil;
import com.jieli.jlAI.util.CommonUtil;
import com.jieli.jlAI.util.Debug;
import com.jieli.jlAI.util.NetWorkSmoothCheckUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import okhttp3.Call;

/**
 * @description 深度大脑Ai管理类
 */
public class SpeechAiManager implements ISpeechAiFunc, ParamConfigAction, IEnableConfigFunc {

    /**
     * Receives the outcome of pullUpSkill; those results go only here, never to the
     * SpeechAiListeners or through the network-smoothness substitution.
     */
    public interface PullUpSkillCallback {
        void onSuccess(SpeechAiResult result);
        void onFailed(AISpeechError error);
    }

    /**
     * Account identifiers placed in every request head and in both page URLs; ROBOT_ID also seeds
     * the security-token digest.
     */
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String ROBOT_ID = "YOUR_ROBOT_ID";

    private String deviceId;
    private String userId;
    /**
     * Always equal to deviceId, because setDeviceIdAndUserId copies it there.
     */
    private String sn;
    /**
     * Static, so one name is shared by every instance; an empty value means getRobotName falls
     * back to a fixed default.
     */
    private static String robotName = "";

    public static void setRobotName(String name) {
        robotName = name;
    }
    public static String getRobotName() {
        // Null or empty both count as unset, since TextUtils.isEmpty accepts null.
        return TextUtils.isEmpty(robotName) ? "我" : robotName;
    }

    private String tag = getClass().getSimpleName();

    private SpeechAiFactory mSpeechAiFactory;
    /**
     * Fans each event out to whatever listeners are registered through registerSpeechAiListener.
     */
    private CallBacker callBacker = new CallBacker();

    private MPushManager mMPushManager;

    private HttpNetworkModule networkModule;
    private Gson gson;
    private boolean naviEnable;

    /**
     * Start of the current recognition turn, reset by startAsr and used only for the logged ASR
     * and ASR+NLP timings.
     */
    private long beginTime = new Date().getTime();

    /**
     * Most recent NLP request; stopTimeOutTask cancels it, and requestNlp's onFailure checks
     * isCanceled so failures caused by that cancellation are dropped.
     */
    private Call call;

    private Config config;


    /**
     * Delegates to the full constructor with a factory built from the same context.
     */
    public SpeechAiManager(Context context, String deviceId, String userId){
        this(context, deviceId, userId, new SpeechAiFactory(context));
    }


    /**
     * Callbacks are attached before init so events raised during or right after init already reach
     * this manager; the config is set before the ids, whose setter immediately starts push
     * binding.
     */
    public SpeechAiManager(Context context, String deviceId, String userId, SpeechAiFactory factory) {
        CommonUtil.setMainContext(context);
        Log.e(tag, "----------------------robotid---------------"+ ROBOT_ID);
        gson = new Gson();
        networkModule = new HttpNetworkModule();
        mSpeechAiFactory = factory;

        mSpeechAiFactory.getAsrAction().setAsrCallback(mAsrCallback);
        mSpeechAiFactory.getTtsAction().setTtsCallback(mTtsCallback);

        mSpeechAiFactory.getAsrAction().init();
        mSpeechAiFactory.getTtsAction().init();
        setParams(DeepbrainConfig.cretaConfig());
        setDeviceIdAndUserId(deviceId, userId);
    }

    @Deprecated
    public void setDeviceIdAndUserId(String deviceId, String userId) {
        this.deviceId = deviceId;
        this.userId = userId;
        this.sn = deviceId;
        if (mMPushManager != null) {
            mMPushManager.release();
        }
        mMPushManager = new MPushManager(userId, deviceId, sn);
        mMPushManager.bindDevice();
    }

    /**
     * The registry is static on MPushReceiver rather than held by this manager, and release()
     * clears every callback in it.
     */
    public void registerMPushCallback(MPushCallback mPushCallback) {
        MPushReceiver.registerMPushCallback(mPushCallback);
    }

    public void unregisterMPushCallback(MPushCallback mPushCallback) {
        MPushReceiver.unregisterMPushCallback(mPushCallback);
    }

    /**
     * userId and sn come from the last setDeviceIdAndUserId call and are appended to the query
     * as-is.
     */
    public String getSkillHomePage() {
        return "http://www.deepbrain.ai/skillstore/index.html?appId=" + APP_ID
                + "&robotId=" + ROBOT_ID
                + "&userId=" + userId
                + "&sn=" + sn;
    }

    public String getResHomePage() {
        return "http://www.deepbrain.ai/skillstore/playList.html?appId=" + APP_ID
                + "&robotId=" + ROBOT_ID
                + "&userId=" + userId
                + "&sn=" + sn;
    }

    @Override
    public boolean registerSpeechAiListener(SpeechAiListener speechAiListener) {
        return callBacker.registerSpeechAiListener(speechAiListener);
    }

    @Override
    public boolean unregisterSpeechAiListener(SpeechAiListener speechAiListener) {
        return callBacker.unregisterSpeechAiListener(speechAiListener);
    }


    @Override
    public void startWakeup() {

    }

    @Override
    public void stopWakeup() {

    }

    @Override
    public void startAsr(String asrParam) {
        // Resetting beginTime here makes the later timing logs measure from the start of this
        // turn.
        beginTime = new Date().getTime();
        Log.e(tag, "----------------------begin asr---------------");

        // The timeout is armed before recognition starts; with timeout below 1 this does nothing.
        startTimeOutTask();
        mSpeechAiFactory.getAsrAction().startAsr(asrParam);
    }

    @Override
    public void writeData(byte[] audioData) {
        mSpeechAiFactory.getAsrAction().writeAudioData(audioData);
    }

    @Override
    public void cancelAsr() {
        // Cancels recognition first, then clears the timer, which with a positive timeout also
        // cancels a pending NLP call.
        mSpeechAiFactory.getAsrAction().cancelAsr();
        stopTimeOutTask();
    }

    @Override
    public void stopAsr() {
        // With a positive timeout this also cancels any NLP call still in flight before
        // recognition is stopped.
        stopTimeOutTask();
        mSpeechAiFactory.getAsrAction().stopAsr();
    }

    @Override
    public void speak(String playContent, String tag) {
        mSpeechAiFactory.getTtsAction().speak(playContent, tag);
    }

    @Override
    public void synthesize(String synthesizeText, String tag) {
        // The save path is read from config on every call, so config must be non-null and hold a
        // String under that key.
        mSpeechAiFactory.getTtsAction().synthesize(synthesizeText, tag,
                (String) config.getParam("synthesize_save_path"));
    }

    @Override
    public void pauseTts() {
        mSpeechAiFactory.getTtsAction().pauseTts();
    }

    @Override
    public void stopTts() {
        mSpeechAiFactory.getTtsAction().stopTts();
    }

    @Override
    public void resumeTts() {
        mSpeechAiFactory.getTtsAction().resumeTts();
    }

    @Override
    public void release() {
        // Clears the pending timeout before the handler reference is dropped, so a queued task
        // cannot fire after release.
        stopTimeOutTask();
        if (handler != null) {
            // Nulling the handler makes the next startTimeOutTask build a new one on the calling
            // thread's looper.
            handler = null;
        }
        if (mSpeechAiFactory.getTtsAction() != null)
            mSpeechAiFactory.getTtsAction().release();
        if (mSpeechAiFactory.getAsrAction() != null)
            mSpeechAiFactory.getAsrAction().release();
        // Removes every push callback registered on MPushReceiver, including those added by other
        // code.
        MPushReceiver.cleanMPushCallback();
        if (mMPushManager != null) {
            mMPushManager.release();
        }
    }

    /**
     * Bridges recognizer events to the listeners and decides whether the recognized text is
     * answered locally or sent to the NLP service.
     */
    private AsrCallback mAsrCallback = new AsrCallback() {

        @Override
        public void onVolumeChanged(int volume, byte[] result) {
            // The same volume is passed for both arguments, and the raw byte array is not
            // forwarded.
            callBacker.onAsrVolume(volume, volume);
        }

        @Override
        public void onBeginOfAsr() {
            Log.e(tag, "----------------------onBeginOfAsr--------------");
            // Two status changes are reported back to back for one begin event.
            callBacker.changeAsrStatus(1);
            callBacker.changeAsrStatus(3);
        }

        @Override
        public void onEndOfAsr() {
            Log.e(tag, "----------------------onEndOfAsr--------------");
            callBacker.changeAsrStatus(10);
        }

        @Override
        public void onResult(String result) {
            Log.e(tag, "----------------------asr result--------------" +" take time="+(new Date().getTime()-beginTime) );
            // The raw recognized text serves as both the original and the parsed value, since no
            // NLP has run yet.
            NluResult nluResult = new NluResult();
            nluResult.setOriginalJson(result);
            nluResult.setParseResult(result);
            callBacker.changeAsrStatus(6);
            callBacker.onAsrResult(result);
            callBacker.handlerNluResult(nluResult);
            // Local navigation intents are handled without a cloud NLP request
            if (!mSpeechAiFactory.isHandlerNluResult() && isNaviEnable()) {
                NavigationBean navigationBean = CommonUtil.judgeNavigation(result);
                if (navigationBean != null) {
                    SpeechAiResult speechAiResult = new SpeechAiResult();
                    // Example: a navigation bean with op 1 and target T yields type 5, result 1,
                    // instruction code 80 and a message ending in T; any other op gets the short
                    // acknowledgement.
                    speechAiResult.setType(5);
                    speechAiResult.setResult(1);
                    Instruction instruction = new Instruction();
                    instruction.setCode(80);
                    speechAiResult.setInstruction(instruction);
                    speechAiResult.setObject(navigationBean);
                    if (navigationBean.getOp() == 1) {
                        speechAiResult.setMessage("好的！导航到" + navigationBean.getTargetLocation());
                    } else {
                        speechAiResult.setMessage("好的！");
                    }
                    dispatchSpeechAiResult(speechAiResult);
                    // Returning here means no NLP request is made for a recognized navigation
                    // command.
                    return;
                }
            }
            // When the factory handles NLU itself, listeners already received the raw text through
            // handlerNluResult above and no network call is made.
            if (!mSpeechAiFactory.isHandlerNluResult()) {
                requestNlp(result);
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            // Stops the timer, which with a positive timeout also cancels a pending NLP call,
            // before the error is reported.
            stopTimeOutTask();

            AISpeechError error = new AISpeechError(-1, errorCode, errorMsg);
            callBacker.onAsrFinishError( error);
            callBacker.changeAsrStatus(13);

        }

        @Override
        public void onCancelOfAsr() {

        }

        @Override
        public void onStopOfAsr() {
            callBacker.changeAsrStatus(10);
        }
    };

    /**
     * Public, so callers may also send text that did not come from recognition; the startRequest
     * here pairs with endRequest in dispatchSpeechAiResult.
     */
    public void requestNlp(String text) {
        Log.e(tag, "----------------------begin nlp---------------");
        NetWorkSmoothCheckUtil.getInstance().startRequest();
        long begin = new Date().getTime();

        ServiceRequest request = warpParam(text);

        Debug.i (tag, gson.toJson(request));
        // The Call is stored in a field so stopTimeOutTask can cancel it from another path.
        call = networkModule.postWithHook ("http://api.deepbrain.ai:8383/deep-brain-api/ask",
                 request, new HttpNetworkModule.Callback() {

            @Override
            public void onFailure(int code, String result) {
                // A failure on a call that was cancelled, for example by the timeout, is discarded
                // instead of dispatched.
                if (call != null && !call.isCanceled()) {
                    stopTimeOutTask();
                    dispatchSpeechAiResult(failResult(code, result));
                }
            }

            @Override
            public void onResponse(String result) {
                // Stopping the timer first keeps the timeout task from firing while the reply is
                // processed.
                stopTimeOutTask();
                Debug.i(tag, "-----------------------------------------" + "\n");
                Debug.i(tag, result);
                Debug.i(tag, "nlp take time=" + (new Date().getTime() - begin)+ "\tasr+nlp take time="+(new Date().getTime()-beginTime));
                NluResult nluResult = new NluResult();
                nluResult.setOriginalJson(result);
                ServiceResponse response = null;
                // Malformed JSON leaves response null, which the status check below treats as an
                // error.
                try {
                    response = gson.fromJson(result, ServiceResponse.class);
                } catch (JsonParseException ignored) {
                }
                ServiceResponse.ResponseHead head = response == null ? null : response.getResponseHead();
                // Failures here go to onAsrFinishError, not dispatchSpeechAiResult. A head status
                // of NO_PRIVILEGE in any case maps to 0x920; anything else, including a missing
                // head, maps to 0xee36. CodeUtil supplies the message.
                if (head == null || !"ok".equalsIgnoreCase(head.getStatusCode())) {

                    AISpeechError error ;
                    if(head != null && "NO_PRIVILEGE".equalsIgnoreCase(head.getStatusCode())){
                         error =new AISpeechError(-1, 0x920, CodeUtil.translateCode(0x920));
                    }else{
                         error =new AISpeechError(-1, 0xee36, CodeUtil.translateCode(0xee36));
                    }
                    callBacker.onAsrFinishError( error);
                    return;
                }
                // Listeners see the parsed response before the factory handler produces its
                // SpeechAiResult.
                nluResult.setParseResult(response);
                callBacker.handlerNluResult(nluResult);
                // convertNluResult already dispatches a failure when there is no command data and
                // then returns null, so null simply ends processing.
                DomainResult domainResult = convertNluResult(nluResult);
                if (domainResult != null) {
                    mSpeechAiFactory.onHandler(domainResult, new INluHandler.HandlerResultListener() {
                        @Override
                        public void onResult(SpeechAiResult speechAiResult) {
                            dispatchSpeechAiResult(speechAiResult);
                        }
                    });
                }
            }
        });
    }

    /**
     * Each call builds a fresh request, so every request carries a new nonce and creation time.
     * Order: head, input text, location, simple view, extra params.
     */
    private ServiceRequest warpParam(String text) {
        ServiceRequest request = new ServiceRequest();

        warpHeader(request);

        addNlpData(request, text);

        addLocationInfo(request);
        request.setSimpleView(true);
        addExtParams(request);

       return request;

    }

    /**
     * Uses post rather than postWithHook and never stores the Call, so stopTimeOutTask cannot
     * cancel this request. A null skills set leaves the function codes unset.
     */
    public void pullUpSkill(Set<String> skills, final String text, final PullUpSkillCallback callback) {
        Debug.i(tag, "----------------------begin pullUpSkill---------------");

        NetWorkSmoothCheckUtil.getInstance().startRequest();

        ServiceRequest request = warpParam(text);

        if (null != skills) {
            request.setFunctionCodes(skills);
        }

        networkModule.post("http://api.deepbrain.ai:8383/deep-brain-api/ask",
             request, new HttpNetworkModule.Callback() {
            @Override
            public void onFailure(int code, String result) {
                AISpeechError error =new AISpeechError();
                error.setErrorCode(code);
                error.setDescMessage(result);
                if (null != callback)
                    callback.onFailed(error);
            }

            @Override
            public void onResponse(String result) {
                Debug.i(tag, result);

                ServiceResponse response = null;
                try {
                    response = gson.fromJson(result, ServiceResponse.class);
                } catch (JsonParseException ignored) {
                }
                CommandData commandData = response == null ? null : response.getCommandData();
                // Unparsable JSON, missing command data, a missing head or a status other than ok
                // (ignoring case) are all routed to onFailure with code -1.
                if(null ==commandData || response.getResponseHead() == null || !("ok".equalsIgnoreCase(response.getResponseHead().getStatusCode()))) {
                    onFailure(-1, "参数返回错误");
                    return;
                }

                // Same mapping as convertNluResult: function code becomes the domain, command code
                // the intent, with a fixed score of 1.0.
                DomainResult dr = new DomainResult();
                dr.setDomain( commandData .getFunctionCode());
                dr.setIntent(commandData .getCommandCode());
                dr.setScore(1.0);
                dr.setObject(commandData );
                mSpeechAiFactory.onHandler( dr, new INluHandler.HandlerResultListener() {
                    @Override
                    public void onResult(SpeechAiResult speechAiResult) {
                        if (null != callback)
                            callback.onSuccess(speechAiResult);
                    }
                });


            }
        });
    }


    private void addLocationInfo(ServiceRequest request) {
        RequestLocation location = new RequestLocation();
        // The fixed fallback city applies only when config is null; with a config, whatever the
        // location param holds is sent, even null.
        if (null != config) {
            location.setCityName(  (String) config.getParam("location")) ;
        } else {
            location.setCityName( "珠海");
        }

        request.setLocation(location);
    }

    private void addAccountInfo(RequestHead requestHead) {
        ApiAccount apiAccount = new ApiAccount();
        apiAccount.setAppId( APP_ID);
        apiAccount.setRobotId( ROBOT_ID);
        // Empty or null ids are replaced by a fixed placeholder, so the account block never
        // carries an empty id.
        apiAccount.setDeviceId(TextUtils.isEmpty(deviceId) ? "EXAMPLEAI" : deviceId);
        apiAccount.setUserId(TextUtils.isEmpty(userId) ? "EXAMPLEAI" : userId);
        requestHead.setApiAccount(apiAccount);

    }

    private void addNlpData(ServiceRequest request, String text) {
        NlpData nlpData = new NlpData();
        nlpData.setInputText(text);
        request.setNlpData(nlpData);
    }

    private void addSecurityToken(RequestHead requestHead) {
        SecurityToken token = new SecurityToken();
        // Nonce and creation time are set first because the digest below reads them back through
        // the getters; the nonce is 32 characters long.
        token.setNonce(SecretUtil.generateNonceStr(32));
        token.setCreatedTime(SecretUtil.getCreatedTime());
        token.setPrivateKey(SecretUtil.doPasswordDigest(token.getNonce(), token.getCreatedTime(),  ROBOT_ID));
        requestHead.setAccessToken(token);

    }

    private void warpHeader(ServiceRequest request) {
        RequestHead requestHead = new RequestHead();
        addAccountInfo(requestHead);
        addSecurityToken(requestHead);
        request.setRequestHead(requestHead);
    }

    private void addExtParams(ServiceRequest request) {
        // The cast requires the config to be a DeepbrainConfig or null; any other Config type
        // throws ClassCastException here.
        DeepbrainConfig config = (DeepbrainConfig) this.config;
        if (null == config) {
            return;
        }
        if (null != config.getExtParams()) {
            request.setExtParams( config.getExtParams());
        }
    }


    private DomainResult convertNluResult(NluResult<ServiceResponse> nluResult) {
        // The parse result is known to be a ServiceResponse, because requestNlp calls this only
        // after a successful parse.
        CommandData commandData = nluResult.getParseResult().getCommandData();
        if (commandData == null) {
            Debug.e(tag, "commandData is null");
            // Example: with no robot name set, the failure message starts with the default name;
            // the failure is dispatched here and null tells the caller to skip the handler.
            dispatchSpeechAiResult(failResult(-1,  getRobotName() + "不理解你的话"));
            return null;
        }
        DomainResult dr = new DomainResult();
        dr.setDomain( commandData .getFunctionCode());
        dr.setIntent(commandData .getCommandCode());
        dr.setScore(1.0);
        dr.setObject(commandData );
        Debug.i(tag, commandData .getFunctionCode() + " --> " + commandData .getCommandCode());
        if ( commandData .getLinkResources() != null) {
            Debug.i(tag, Arrays.deepToString( commandData .getLinkResources().toArray()));
        }
        return dr;
    }

    /**
     * Every result sent to listeners through this manager passes here, closing the request
     * measurement that requestNlp opened.
     */
    private void dispatchSpeechAiResult(SpeechAiResult result) {
        stopTimeOutTask();
        NetWorkSmoothCheckUtil.getInstance().endRequest();
        // A slow network replaces the result with a hint to switch networks
        if (NetWorkSmoothCheckUtil.getInstance().isNotSmooth()) {
            // The original result is discarded entirely and replaced by instruction 88, type 5,
            // result 1 with a fixed hint message.
            result = new SpeechAiResult();
            result.setInstruction(new Instruction(88));
            result.setMessage("网络连接不顺畅，切换网络获取更佳体验！");
            result.setType(5);
            result.setResult(1);
        }
        callBacker.onSpeechAiResult(result);
    }

    
    /**
     * Result 0 marks failure; type 5 matches the other results built here. Also stops the timer as
     * a side effect.
     */
    private SpeechAiResult failResult(int code, String result) {
        stopTimeOutTask();
        SpeechAiResult speechAiResult = new SpeechAiResult();
        speechAiResult.setResult(0);
        speechAiResult.setCode(code);
        speechAiResult.setMessage(result);
        speechAiResult.setType(5);
        return speechAiResult;
    }

    /**
     * Maps synthesizer events to fixed status codes. Speak and synthesis errors both go to
     * onSpeechError, and the saved file path is not forwarded.
     */
    private TtsCallback mTtsCallback = new TtsCallback() {

        @Override
        public void onSpeakBegin(String id) {
            callBacker.onSpeechStatus(8233, id);
        }

        @Override
        public void onSpeakProgress(String audioId, int percent) {
            callBacker.onSpeechProgress(audioId, percent);
        }

        @Override
        public void onSpeakPaused(String id) {
        }

        @Override
        public void onSpeakResumed(String id) {
        }

        @Override
        public void onSpeakCompleted(String id) {
            Debug.i(tag, "-------------------onSpeakCompleted---------------");
            callBacker.onSpeechStatus(8234, id);
        }

        @Override
        public void onSpeakError(String id, int code, String message) {
            AISpeechError error = new AISpeechError(-1, code, message);
            callBacker.onSpeechError(id, error);
        }

        @Override
        public void onSynthesizeCompleted(String id, String path) {
            Debug.i(tag, "-------------------onSynthesizeCompleted---------------");
            callBacker.onSynthesizeStatus(8001, id);
        }

        @Override
        public void onSynthesizeError(String id, int code, String message) {
            AISpeechError error = new AISpeechError(-1, code, message);
            callBacker.onSpeechError(id, error);
        }
    };


    @Override
    public void setParams(Config config) {
        // Replaces the config wholesale; null falls back to the default city, skips extra params
        // and breaks synthesize.
        this.config = config;
    }

    @Override
    public Config getParams() {
        return config;
    }

    @Override
    public boolean isNaviEnable() {
        return naviEnable;
    }

    @Override
    public void setNaviEnable(boolean naviEnable) {
        this.naviEnable = naviEnable;
    }

    public SpeechAiFactory getSpeechAiFactory() {
        return mSpeechAiFactory;
    }

    /**
     * Delay in milliseconds as passed to postDelayed; values below 1 disable arming, clearing and
     * the Call cancellation in stopTimeOutTask.
     */
    private int timeout = 0;


    private Handler handler;
    /**
     * Example: with timeout 5000, fires 5 s after startAsr unless stopped, cancels recognition and
     * reports error 0xFFFF. The check after stopping skips the report if the timeout was set below
     * 1 after arming.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            cancelAsr();
            stopTimeOutTask();
            if (timeout < 1) return;
            AISpeechError error = new AISpeechError(-1, 0xFFFF, "语音识别超时");
            callBacker.onAsrFinishError( error);
        }
    };

    public void setTimeout(int timeout) {
        // Read again at each start, stop and run, not only when the task is armed.
        this.timeout = timeout;
    }

    private void startTimeOutTask() {
        if (timeout < 1) {
            return;
        }
        if (null == handler) {
            // The handler binds to the looper of the thread that first arms the timeout, so that
            // thread needs a Looper.
            handler = new Handler(Looper.myLooper());
        }
        // Removing first makes a repeated startAsr reschedule the single task instead of stacking
        // copies.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, timeout);
    }

    private void stopTimeOutTask() {
        if (timeout < 1) {
            return;
        }
        // Cancelling here is what makes requestNlp's onFailure skip dispatch for this call.
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
        if (null != handler) {
            handler.removeCallbacks(timeoutTask);
        }
    }


}
