package com.yh.zenrovo.common.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.yh.zenrovo.common.convert.ConvertResult;
import com.yh.zenrovo.util.YHHelp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentUtilsTest {

    @Test
    void parsesPageSegments() {
        assertThat(DocumentUtils.parseNumberSegment("1,3-5")).containsExactly(1, 3, 4, 5);
        assertThat(DocumentUtils.parseNumberSegment("")).isEmpty();
        assertThat(DocumentUtils.parsePageNumbers(new String[]{"2", "4-5"})).containsExactly(2, 4, 5);
    }

    @Test
    void resolvesPathsAgainstTheReferringFile() {
        assertThat(YHHelp.resolvePath("Pages/Page_0/Content.xml", "/Doc_0/Document.xml"))
                .isEqualTo("Doc_0/Pages/Page_0/Content.xml");
        assertThat(YHHelp.resolvePath("/Doc_0/Res/a.png", "Doc_0/Document.xml")).isEqualTo("Doc_0/Res/a.png");
        assertThat(DocumentUtils.findMaxSuffixIndex(List.of("PublicRes_2.xml", "PublicRes.xml", "Annots/Annotation_10.xml")).get())
                .isEqualTo(10);
    }

    @Test
    void runProcessReadsProgressAndResult(@TempDir Path dir) throws Exception {
        Path script = dir.resolve("engine.sh");
        Files.writeString(script, "#!/bin/sh\necho convertProgress:50\necho --YH_Return--\n"
                + "echo '{\"code\":\"3\",\"error\":\"bad page\"}'\necho --YH_Return--\necho oops >&2\n");
        script.toFile().setExecutable(true);
        List<Integer> progress = new ArrayList<>();
        ConvertResult result = new ConvertResult();
        result.setCallback(progress::add);

        DocumentUtils.runProcess(new String[]{script.toString()}, result, 10_000L);
        result.parseResult();

        assertThat(progress).containsExactly(50);
        assertThat(result.getCode()).isEqualTo("3");
        assertThat(result.getErrorMessage()).isEqualTo("bad page");
        assertThat(result.getErrorLog()).contains("oops");
    }

    @Test
    void runProcessMarksErrorLinesAsFailureAndKillsOnTimeout(@TempDir Path dir) throws Exception {
        Path script = dir.resolve("engine.sh");
        Files.writeString(script, "#!/bin/sh\necho convertErrMsg: broken\n");
        script.toFile().setExecutable(true);
        ConvertResult failed = new ConvertResult();
        DocumentUtils.runProcess(new String[]{script.toString()}, failed, 10_000L);
        failed.parseResult();
        assertThat(failed.getCode()).isEqualTo("-1");

        Files.writeString(script, "#!/bin/sh\nexec sleep 30\n");
        ConvertResult slow = new ConvertResult();
        long start = System.currentTimeMillis();
        DocumentUtils.runProcess(new String[]{script.toString()}, slow, 500L);
        slow.parseResult();
        assertThat(System.currentTimeMillis() - start).isLessThan(10_000L);
        assertThat(slow.getCode()).isEqualTo("-99");
    }
}
