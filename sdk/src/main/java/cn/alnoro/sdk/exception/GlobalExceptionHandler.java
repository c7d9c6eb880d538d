/*
 * Catches any exception that escapes a controller and turns it into a JSON string reply. An
 * AuthorizeExceptoin gets a fixed 403 body at once. Any other exception marks the current
 * transaction for rollback when one exists. If alnoro.exception.server is set, the handler also
 * logs the stack and posts a report map (code, type, url, stack, body, parameters, title, referer,
 * client) to that URL on a new thread. The reply and the report share one generated code, so a
 * message a client sees can be matched to its report; params and read collect the request data for
 * that report.
 */
package cn.alnoro.sdk.exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.client.RestTemplate;

@RestControllerAdvice
public class GlobalExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);
    /**
     * The trailing colon gives an empty default, so a missing property leaves server empty and the
     * report is skipped instead of failing startup.
     */
    @Value("${alnoro.exception.server:}")
    private String server;

    @ExceptionHandler(Exception.class)
    @ResponseBody
    public String exceptionHandler(HttpServletRequest request, Exception e){
        // Current milliseconds, a dash and a random double in [0,1), used both in the report and
        // in the reply's message.
        String code = System.currentTimeMillis()+"-"+Math.random();
        String name = null;
        String stack = null;
        String msg = null;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);    //构造pw
        // Returns before the rollback and logging below, so authorization failures leave the
        // transaction untouched and are not reported.
        if(e instanceof AuthorizeExceptoin){
            StringBuffer builder = new StringBuffer();
            builder.append("{\"code\":\"403\",\"message\":\"权限不足\"}");
            return builder.toString();
        }
        try {
            // currentTransactionStatus throws when no transaction is active; the empty catch lets
            // non-transactional requests fall through to reporting.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            log.warn("事务已回滚");
        }catch (Exception ex){

        }
        try {
            e.printStackTrace();
            msg = e.getMessage();
            name = e.getClass().getSimpleName();
            if (StringUtils.isEmpty(server)) {
                log.error("未配置异常收集服务:alnoro.exception.server");
            } else {
                e.printStackTrace(pw);  //打印异常信息
                stack = sw.toString();

                log.error(stack);
                final Map<String, Object> params = new HashMap<>();
                String body = read(request, "UTF-8");
                String param = params(request);
                params.put("code", code);
                params.put("type", name);
                params.put("url", request.getRequestURL().toString());
                params.put("stack", stack);
                params.put("body", body);
                params.put("param", param);
                params.put("title", msg);
                log.error(msg);
                params.put("platform", "java");
                params.put("ref", request.getHeader("Referer"));
                params.put("client", request.getParameter("client"));
                // The post runs on its own thread so the reply is not held up by the collection
                // server; an exception thrown inside run is not caught by the surrounding try.
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        //发送
                        ResponseEntity result = new RestTemplate().postForEntity(server, params, String.class);
                        log.warn("[异常推送][result:{}]", result.getStatusCode());
                    }
                }).start();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }finally {
            pw.close();
        }
        // If the try fails before name or msg is set, they stay null and json writes them as
        // "null"; the message ends with the code in parentheses.
        return "{\"code\":500,\"异常编号\":\""+code+"\",\"异常类型\":\""+json(name)+"\",\"message\":\""+json(msg+"("+code+")")+"\"}";
    }

    //json字符串转义, < > 也转义, 以免在页面中形成标签
    private static String json(String value){
        // quoteAsString escapes quotes, backslashes and control characters; value+"" turns null
        // into "null".
        return new String(JsonStringEncoder.getInstance().quoteAsString(value+"")).replace("<", "\\u003c").replace(">", "\\u003e");
    }

    /**
     * Joins every value as key=value with '&' and no URL encoding, one entry per value, so a=1,
     * a=2, b=3 gives "a=1&a=2&b=3"; returns null when there are no parameters.
     */
    public static String params(HttpServletRequest request){
        Enumeration<String> keys = request.getParameterNames();
        String result = null;
        while (keys.hasMoreElements()){
            String key = keys.nextElement();
            String [] values = request.getParameterValues(key);
            if(null != values) {
                for(String value:values){
                    if(null == result) {
                        result = key + "=" + value;
                    }else{
                        result += "&" + key + "=" + value;
                    }
                }
            }
        }
        return result;
    }
    /**
     * Decodes the raw body with the given charset; if decoding throws, the stack is printed and
     * null is returned.
     */
    public static String read(HttpServletRequest request, String encode){
        String str = null;
        try {
            str = new String(read(request),encode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * 读取请求内容
     */
    public static byte[] read(HttpServletRequest request) {
        // The body is copied through this 1024-byte buffer in chunks until read returns -1.
        byte[] buffer = new byte[1024];
        ServletInputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            in = request.getInputStream();
            if(null != in){
                out = new ByteArrayOutputStream();
                int len;
                while((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                // Replaces the chunk buffer with the collected bytes, so the result has exactly
                // the body's length.
                buffer = out.toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(null != out){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer;
    }
}
