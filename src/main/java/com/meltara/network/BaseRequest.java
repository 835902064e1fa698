/*
 * Performs one blocking HTTP request and hands the response stream to a BaseResult for parsing;
 * subclass hooks supply the URL, method, parameters, headers and body. send() runs the flow: the
 * result's pre-check, onPreSent, URL configuration, and then up to getRetryTimes() attempts. Each
 * attempt opens a connection, adds the common and extra headers, writes any POST data and reads
 * the status. The BaseResult is shared state: its parseNeeded flag serves as both the liveness
 * check and the cancel switch, and it receives the final URL and the server code. A dispatcher
 * must be set before send(), because openConnection uses its urlFactory; directSend() sets it
 * first.
 */
package com.meltara.network;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.meltara.clientcommon.CommonUtils;
import com.meltara.clientcommon.DeviceHelper;
import com.meltara.clientcommon.InternalUtils;
import com.meltara.clientcommon.MD5Utils;
import com.meltara.clientcommon.RSAUtils;
import com.meltara.clientcommon.TokenUtils;
import com.meltara.clientcommon.UrlCfgUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

/**
 * Describe: 数据请求的封装
 *
 */
public abstract class BaseRequest {

    /**请求方式*/
    public enum RequestType {
        GET, POST
    }

    /**数据返回的封装*/
    protected BaseResult result;

    /**请求路径*/
    protected String url;

    /**上下文*/
    protected Context context;

    /**URL配置的map*/
    protected ArrayMap<String, Object> pathSegments;

    /**Header的信息*/
    protected ArrayMap<String, String> headers;

    /**请求方式*/
    protected RequestType requestMethod;

    /**
     * When non-empty, this map is sent in place of the generated User-Agent in setCommonHeaders;
     * nothing in this class fills it, and constructCustomCommonHeaders only resets it to null.
     */
    protected ArrayMap<String, String> customCommonHeaders;

    /**
     * Supplies the urlFactory that opens every connection, so it must be non-null before send();
     * directSend guarantees this by assigning the shared instance.
     */
    protected TaskDispatcher dispatcher;

    /**重试次数*/
    protected int retryTimes;

    /**是否需要Token*/
    protected boolean needToken;


    /**
     * Set only when getInputStream writes a gzip response from the cache API to disk; send()
     * deletes the file after the stream is closed, whether or not parsing succeeded.
     */
    protected File cacheFile;

    /**
     * Matched with contains(), so any URL holding this fragment anywhere has its gzip body cached
     * to a file rather than unzipped in memory.
     */
    private static final String CACHE_API = "/api/cacheZip";

    @SuppressWarnings("unused")
    private static final String TAG = BaseRequest.class.getSimpleName();


    public BaseRequest(Context context, BaseResult result) {
        this(context, result, true);
    }


    /**
     * Rejects a null result because isAlive, cancel and send all dereference it; the retry count
     * set here is replaced by getRetryTimes() whenever send() runs.
     */
    public BaseRequest(Context context, BaseResult result, boolean needToken) {
        if (result == null)
            throw new NullPointerException("BaseResult must not be null !!!");
        this.context = context;
        this.result = result;
        this.retryTimes = 3; //default value
        this.needToken = needToken;
    }

    protected void setMethod(RequestType type) {
        this.requestMethod = type;
    }

    /**
     * 获取Url
     * @return 结果
     */
    public String getFinalUrl() {
        return this.url;
    }

    /**
     * 配置URL参数(自定义)
     * @param segment URL参数配置
     */
    protected void setUrlSegment(ArrayMap<String, Object> segment) {
        this.pathSegments = segment;
    }

    /**
     * 是否需要Token
     * @param needToken 是否需要
     */
    protected void setNeedToken(boolean needToken) {
        this.needToken = needToken;
    }

    /**
     * 不建议使用
     * @param dispatcher 分发器
     */
    @Deprecated
    public void setDispatcher(TaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Alive while the result still wants parsing; send's retry loop checks this before each
     * attempt, so cancel() stops further attempts but not one already in flight.
     */
    public boolean isAlive() {
        return result.parseNeeded;
    }

    public BaseResult getResult() {
        return result;
    }

    /**
     * 取消当前的请求
     */
    public void cancel() {
        result.parseNeeded = false;
    }

    /**
     * 直接发送
     * @return 结果
     */
    public boolean directSend() {
        // Attaches the shared dispatcher so openConnection has a urlFactory, then runs send() on
        // the calling thread.
        dispatcher = TaskDispatcher.getInstance();
        return send(); 
    }

    /**
     * 发送请求
     * @return boolean
     */
    public boolean send() {

        HttpURLConnection connection = null;
        InputStream is = null;

        boolean retVal = false;

        try {

            // A true result ends send() with success at once, before any hook, URL work or network
            // access.
            retVal = result.preProcess();
            //如果出现了错误或者已经被取消解析...
            if (retVal) {
                return retVal;
            }

            //发送之前的处理
            onPreSent();
            // Both values are read fresh on every send, and the method must be known before
            // configUrl, which appends the parameters to the URL only for GET.
            retryTimes = getRetryTimes();
            requestMethod = getMethod();
            //配置URL
            boolean isUrlConfigured = configUrl();
            // This return, like the one above, leaves the method from inside try, so onSentError
            // after the try block does not run.
            if (!isUrlConfigured) {
                return retVal;
            }

            // Each pass closes the previous connection and opens a new one; the loop stops when
            // the request is cancelled, when a body stream is obtained, or after retryTimes
            // passes. Example: with 3 retries, three 500 responses and processStatus returning
            // false, each pass sleeps one second, is stays null and the server code becomes -1.
            for (int i = 0; isAlive() && is == null && i < retryTimes; i++) {

                CommonUtils.closeConnection(connection);
                connection = openConnection();
                setCommonHeaders(connection);
                setAdditionalHeaders(connection);
                switch (requestMethod) {
                    case GET:
                        connection.setRequestMethod("GET");
                        processConnection(connection);
                        break;
                    case POST:
                        connection.setRequestMethod("POST");
                        // Output is enabled before processConnection and the body is written after
                        // it, so the hook can still adjust the connection before anything is sent.
                        connection.setDoOutput(true);
                        processConnection(connection);
                        flushPostData(connection);
                        break;
                    default:
                        break;
                }
                // Sends the request if it has not gone out yet and blocks until the status line
                // arrives.
                int statusCode = connection.getResponseCode();
                // A 401 waits one second and rebuilds the URL, headers and token before the next
                // pass; configUrl restarts from getUrl(), so GET parameters are not appended
                // twice.
                if (statusCode == 401) {
                    Thread.sleep(1000);
                    configUrl();
                } else {
                    // A true return from processStatus means rebuild the URL and retry on the next
                    // pass without reading this body.
                    boolean needRedirect = result.processStatus(statusCode);

                    if (!needRedirect) {
                        // Only 200, 206, 301 and 302 allow the body to be read; any other status
                        // waits one second and uses up the attempt.
                        if (!isResponseValid(statusCode)) {
                            Thread.sleep(1000);
                        } else {
                            is = getInputStream(connection);
                            if (is == null) {
                                Thread.sleep(1000);
                            }
                        }
                    } else {
                        configUrl();
                    }
                }
            }
            // parseResponse, doExtraJob and onPostSent run in sequence, each only when the step
            // before it returned true.
            if (is != null) {
                retVal = result.parseResponse(is);
                if (retVal) {
                    retVal = result.doExtraJob();
                    if (retVal) {
                        onPostSent();
                    }
                }
            } else {
                // -1 marks that every attempt ended without a body; an exception sets 0 instead.
                result.setServerCode(-1);
            }
        } catch (Exception e) {
            // Any exception ends the attempts with server code 0, including IO failures and an
            // InterruptedException from the sleeps.
            result.setServerCode(0);
            retVal = false;
        } finally {
            CommonUtils.silentClose(is);
            CommonUtils.closeConnection(connection);
        }

        // Reached only when the try block ran to its end or threw an exception; the early returns
        // above skip the error hook.
        if (!retVal) {
            onSentError();
        }
        if (cacheFile != null) {
            cacheFile.delete();
        }
        return retVal;
    }


    /**
     * 拼接URL路径
     * @return
     */
    private boolean configUrl() {
        // Starts again from the subclass URL on every call, so repeated calls during retries do
        // not stack host replacements or query parameters.
        url = getUrl();

        String appointHost = setAppointHost();
        fixHost(appointHost);

        if (isRequestUrlIllegal()) {
            return false;
        }

        //获取path拼接的详细目录
        pathSegments = appendUrlSegment();
        // Segments and headers are refreshed here, so setAdditionalHeaders and the GET encoding
        // below use the values from the latest configUrl call.
        headers = getHeaders();

        if (requestMethod == RequestType.GET) {
            url =  UrlCfgUtils.configNormalSegments(url, pathSegments);
        }
        result.setUrl(url);

        return true;
    }


    /**
     * 判断是否合法
     * @return boolean
     */
    private boolean isRequestUrlIllegal() {
        // A URL made only of whitespace counts as illegal; the check runs after the host swap.
        return url == null || url.trim().length() == 0;
    }

    /**
     * 打开连接
     * @return
     * @throws IOException
     */
    private HttpURLConnection openConnection() throws IOException {
        HttpURLConnection connection = dispatcher.urlFactory.open(new URL(url));
        // Allows 15 seconds to connect and 20 seconds per read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setDoInput(true);
        return connection;
    }

    /**
     * 添加Header
     * @param connection Http请求
     */
    private void setCommonHeaders(HttpURLConnection connection) {
        // With no custom common headers, a User-Agent is built from the project, package, version,
        // channel, client type 1, OS version and device model; otherwise the custom map is sent
        // and no User-Agent is added here.
        if (customCommonHeaders == null || customCommonHeaders.isEmpty()) {

            String projectName = InternalUtils.obtainProjectName(context);
            String channel = InternalUtils.obtainChannel(context);

            String project = InternalUtils.constructProject(projectName, channel);
            String clientPackage = InternalUtils.obtainClientPackage(context);
            String clientVersion = InternalUtils.obtainClientVersion(context);
            // fixChannel is called twice here, so an override should return the same value on both
            // calls.
            String currentChannel = fixChannel() != null ? fixChannel() : InternalUtils.obtainChannel(context);
            String clientType = String.valueOf(1);
            String versionPlatform = String.valueOf(DeviceHelper.getAndroidOSVersion());
            String deviceModel = CommonUtils.getDevModel();


            String userAgentContext = InternalUtils.constructUA(project, clientPackage,clientVersion,currentChannel,clientType,versionPlatform,deviceModel);

            connection.addRequestProperty("User-Agent", userAgentContext);
        } else {
            setCustomCommonHeaders(connection);
        }

        // The token header is added only when it is requested and the token is non-null; otherwise
        // the request goes out without it.
        if (needToken) {
            String token = TokenUtils.getToken(context);
            if (token != null) {
                connection.addRequestProperty("accessToken", token);
            }
        }
        String sign = null;
        try {
            // Exceptions from signing are swallowed, so the request still goes out with no sign
            // header, while signType below is always sent.
            sign = generationSign();
            if (sign != null) {
                sign = CommonUtils.replaceBlank(sign.trim());
                connection.addRequestProperty("sign", sign);
            }
        } catch (Exception ignored) {

        }
        connection.addRequestProperty("signType", String.valueOf(getSignType()));
        connection.addRequestProperty("Accept-Encoding", "gzip,deflate,sdch");
        connection.addRequestProperty("Content-Type", "application/json");
    }

    /**
     * 添加自定义的Header
     * @param connection Http请求
     */
    private void setCustomCommonHeaders(HttpURLConnection connection) {
        Set<Map.Entry<String, String>> entrys = customCommonHeaders.entrySet();
        for (Map.Entry<String, String> iHeader : entrys) {
            connection.addRequestProperty(iHeader.getKey(), iHeader.getValue());
        }
    }

    /**
     * 添加额外的Header
     * @param connection Http请求
     */
    private void setAdditionalHeaders(HttpURLConnection connection) {

        if (headers != null) {
            if  (!headers.isEmpty()) {
                Set<Map.Entry<String, String>> entries = headers.entrySet();
                for (Map.Entry<String, String> iHeader : entries) {
                    connection.addRequestProperty(iHeader.getKey(), iHeader.getValue());
                }
            }
        }

    }

    /**
     * 生成签名
     * @return 签名
     * @throws Exception
     */
    private String generationSign() throws Exception{
        String signContent = null;
        StringBuilder sb = new StringBuilder();
        // Signs the JSON of a fresh appendUrlSegment() call, so the subclass should return the
        // same parameters it uses for the URL or the body.
        sb.append(UrlCfgUtils.getJsonData(appendUrlSegment()));


        // Type 1 appends UrlCfgUtils.getRandomKey() to the JSON and hashes the result with MD5;
        // type 2 signs the JSON bytes with RSA using the context's private key; any other type
        // yields null, so no sign header is added.
        switch (getSignType()) {
            case 1:
                sb.append(UrlCfgUtils.getRandomKey());
                signContent = MD5Utils.getStringMD5(sb.toString());
                break;
            case 2:
                signContent = RSAUtils.sign(sb.toString().getBytes(), InternalUtils.obtainPrivateKey(context));
                break;
            default:
                break;
        }

        return signContent;
    }


    /**
     * 写入POST数据
     * @param conn Http连接
     * @throws IOException
     */
    private void flushPostData(HttpURLConnection conn) throws  IOException{
        byte[] postData = composePostData();
        // A null or empty body returns before getOutputStream is called, so the POST goes out
        // without a body.
        if (postData == null || postData.length <= 0) {
            return;
        }

        // The header equals the array length in bytes, not the character count of the JSON.
        conn.addRequestProperty("Content-Length", String.valueOf(postData.length));

        OutputStream os = conn.getOutputStream();

        if (os == null) {
            return;
        }

        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(postData);
            // Copies in chunks of 2 KB; for example, a 5000-byte body is written as 2048, 2048 and
            // 904 bytes.
            byte[] buffer = new byte[1024 * 2];
            int count;
            while ((count = bais.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CommonUtils.silentClose(bais);
            CommonUtils.silentClose(os);
        }
    }

    /**
     * 获取输入流
     * @param connection Http请求
     * @return 数据流
     * @throws IOException
     */
    private InputStream getInputStream(HttpURLConnection connection) throws IOException {
        InputStream is = connection.getInputStream();
        if (is == null) {
            return is;
        } else if (isZipStream(connection)) {
            // Gzip bodies from the cache API are saved through cacheZipStream and read back from
            // that file; other gzip bodies are unzipped straight from the stream.
            if (url.contains(CACHE_API)) {
                cacheFile = InternalUtils.cacheZipStream(context, is);
                return new FileInputStream(cacheFile);
            }
            return InternalUtils.unZIP(is);
        } else {
            return is;
        }
    }

    private boolean isZipStream(HttpURLConnection connection) {
        String encoding = connection.getHeaderField("Content-Encoding");
        if (encoding == null)
            return false;
        // Any Content-Encoding containing "gzip" counts as compressed.
        return encoding.contains("gzip");
    }



    /**
     * 返回请求重试的次数
     *
     * @return int
     */
    protected int getRetryTimes() {
        // Sets how many attempts send() makes; zero or less skips the loop entirely, so the server
        // code becomes -1.
        return 3;
    }


    /**
     * 使用自定义的公共头部信息
     * - 默认设置为null
     */
    @Deprecated
    protected void constructCustomCommonHeaders() {
        // Clearing the map makes setCommonHeaders fall back to the generated User-Agent; nothing
        // in this class calls this method.
        customCommonHeaders = null;
    }


    /**
     * 设置自定义的参数
     * @return 自定义参数
     */
    protected ArrayMap<String, String> constructCustomSegments() {
        return null;
    }

    /**
     * 是否需要签名
     * @return 签名类型 1 ： MD5  2 ： RSA  其他： 不签名
     */
    protected int getSignType() {
        // Read both when signing and for the signType header, so the two agree only when an
        // override returns a fixed value.
        return 1;
    }

    /**
     * 请求方式
     * @return 请求方式
     */
    protected abstract RequestType getMethod();


    /**
     * 拼接Url地址
     *
     * @return String
     */
    protected abstract String getUrl();


    /**
     * 添加URL路径的内容
     *
     * @return ArrayMap<String, Object>
     */
    protected abstract ArrayMap<String, Object> appendUrlSegment();


    /**
     * 配置连接器
     *
     * @param connection HttpURLConnection
     */
    protected void processConnection(HttpURLConnection connection) {
    }


    /**
     * 获取自定义的header
     *
     * @return 配置的Header
     */
    protected abstract ArrayMap<String, String> getHeaders();


    /**
     * 是否需要调整渠道
     *
     * @return 调整后的渠道
     */
    protected String fixChannel() {
        return null;
    }


    /**
     * post 传递的数据流
     *
     * @return byte[]
     */
    protected byte[] composePostData() {
        // The default body is the JSON of appendUrlSegment(); an invalid string gives null, which
        // flushPostData treats as having no body.
        String postContent = UrlCfgUtils.getJsonData(appendUrlSegment());
        if (CommonUtils.isStringInvalid(postContent))
            return null;
        return postContent.getBytes();
    }


    /**
     * 检测HTTP的响应
     *
     * @param responseCode int
     * @return boolean
     */
    private boolean isResponseValid(int responseCode) {
        boolean validRet = true;
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_PARTIAL:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_MOVED_PERM:
                break;
            default:
                validRet = false;
                break;
        }
        return validRet;
    }


    /**
     * 对host进行替换
     * @param host 直接指定替换host
     */
    private void fixHost(String host) {

        // Replacement is skipped when the appointed host, the URL or the extracted host is
        // invalid.
        if (CommonUtils.isStringInvalid(host))
            return;

        if (CommonUtils.isStringInvalid(url)) {
            return;
        }

        String extractHost = InternalUtils.extractHost(url);

        if (CommonUtils.isStringInvalid(extractHost))
            return;

        // String.replace swaps every occurrence of the old host text in the URL, not only the
        // occurrence in the host part.
        url = url.replace(extractHost, host);
    }


    /**
     * 设置专属的服务器
     * @return host地址
     */
    protected String setAppointHost() {
        // A non-null value replaces the host of getUrl()'s result on every configUrl call.
        return null;
    }


    /**
     * 请求发送前进行的操作
     */
    protected void onPreSent() {
    }

    /**
     * 请求完成
     */
    protected void onPostSent() {
    }

    /**
     * 请求发生错误
     */
    protected void onSentError() {
    }

}
