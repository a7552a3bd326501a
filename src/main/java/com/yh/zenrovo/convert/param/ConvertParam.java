/*
 * Builds a conversion request whose fields Jackson writes under the external JSON names, then
 * encrypts that JSON with DocumentUtils.aesEncrypt. A ConvertParam holds license settings and one
 * TaskInfo, which names the operation and carries Params with the output path and source files.
 * Call useConvertPdf2Ofd before toJson, since methodName has no setter and is otherwise null.
 */
package com.yh.zenrovo.convert.param;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.yh.zenrovo.common.json.BooleanSerializer;
import com.yh.zenrovo.common.util.DocumentUtils;
import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

@Data
public class ConvertParam {

    @JsonProperty("dllDirPath")
    private String licenseLibraryPath;

    @JsonProperty("license")
    private String licenseKey;
    @JsonProperty("isFirst")
    @JsonSerialize(using = BooleanSerializer.class)
    private boolean isFirst;

    @JsonProperty("fun")
    private TaskInfo taskInfo = new TaskInfo();

    /**
     * Excluded so the mapper itself is not written into the request JSON.
     */
    @JsonIgnore
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Serializes this object with its nested task, params and files, and returns the encrypted
     * string rather than plain JSON; serialization or encryption failures propagate.
     */
    public String toJson() throws Exception {
        return DocumentUtils.aesEncrypt(objectMapper.writeValueAsString(this));
    }

    @Data
    public static class TaskInfo {
        @JsonProperty("funName")
        @Setter(AccessLevel.NONE)
        private String methodName;
        @JsonProperty("params")
        private Params params;

        public void useConvertPdf2Ofd() {
            this.methodName = "convertPDF2OFD";
        }
    }

    @Data
    public static class Params {
        @JsonProperty("outFilePath")
        private String targetFilePath;
        @JsonProperty("files")
        private List<ConvertFile> files = new ArrayList<>();
    }

    @Data
    public static class ConvertFile {
        @JsonProperty("srcFilePath")
        private String sourceFilePath;
        @JsonProperty("password")
        private String password = "";
        /**
         * Both page bounds default to -1 and are sent as -1 unless set.
         */
        @JsonProperty("pageIndexMin")
        private int startIndex = -1;
        @JsonProperty("pageIndexMax")
        private int endIndex = -1;
    }
}
