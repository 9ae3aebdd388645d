/*
 * A plain holder of six public strings for the log service settings, with no behaviour or checks
 * of its own.
 */
package app.remoteconfig;

/** The config's "aliyun_log_service" settings. */
public class AliyunLogConfig {
    public String accessKeyId;
    public String accessKeySecret;
    public String endpoint;
    public String logTopic;
    public String logSource;
    public String projectName;
}
