/*
 * Performs the actual splitting step for a chunk job. It picks a file parser from the job's chunk
 * config, times the parse and logs the outcome.
 */
package kd.ai.gai.core.rag.chunk;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.rag.parser.FileParserFactory;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 文档分块执行入口实现
 *
 */
public class ChunkServiceImpl extends AbstractChunkService{

    private static Log LOGGER = LogFactory.getLog(ChunkServiceImpl.class);

    @Override
    public void run(ChunkInput chunkInput) {
        try {
            StopWatch watch = new StopWatch();
            watch.start();
            // The parser is chosen from the chunk config; its boolean result only changes the log
            // wording, so a false return is not treated as an error.
            boolean opreate = FileParserFactory.getService(chunkInput.getChunkConfig()).opreate(chunkInput);
            watch.stop();
            LOGGER.info("【知识库-文件分块】，分块{},耗时:【{}s】", opreate ? "成功" : "失败", watch.getTime(TimeUnit.SECONDS));

        } catch (IOException e) {
            LOGGER.info(String.format("【知识库-文件分块】，文件异常：%s", e.getMessage()), e);
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.ATT_FILE_ERR));
        }
    }
}
