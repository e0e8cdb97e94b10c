/*
 * Checks how runs and run steps are saved and expired in an agent session. Each test gets a new
 * session id from System.nanoTime and a user message inserted through MessageService, and every
 * Run and RunStep built here points to that message's run id. After the user message is cancelled,
 * a later run save leaves the stored run as it was. expiredRunOrRunStep marks the run and any step
 * still in_progress as expired, while a completed step keeps its status.
 */
package kd.ai.gai.core.service.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.domain.dto.agent.RunStep;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.agent.EnableEnum;

class RunServiceTest {

    private Context context;
    private Message user;

    @BeforeEach
    void boot() {
        HostTestSupport.boot();
        // A nanoTime-based id keeps this test's session, and the messages and runs under it, apart
        // from those of other tests.
        String chatSessionId = "run-" + System.nanoTime();
        context = Context.create(SLIDEENV.AGENT, chatSessionId, "root", 18201L, "page", "biz", null);
        // The enabled user message supplies the run id and message id that run and step use.
        user = MessageService.insertMessage(chatSessionId, "hello", null, null, ChatMessageTypeEnum.USER, EnableEnum.YES);
    }

    private Run run(String status) {
        Run run = new Run();
        run.setRunId(user.getRunId());
        run.setMessageId(user.getMessageId());
        run.setRunStatus(status);
        // completedAt is set on every run built here, whatever its status.
        run.setCompletedAt(new Date());
        return run;
    }

    @Test
    void aRunSaveWritesOnlyWhatItCarriesAndNothingOnceTheUserCancelled() {
        // Saving the completed run stores its status and links it to the user message, as read
        // back by getRunById.
        RunService.saveRun(run("completed"));
        Run stored = RunService.getRunById(user.getRunId());
        assertEquals("completed", stored.getRunStatus());
        assertEquals(user.getMessageId(), stored.getMessageId());

        // Once the user messages of this session are cancelled, saving a failed run changes
        // nothing, so the stored status stays completed.
        MessageService.updateUserMessage2Cancelled(context.getChatSessionId());
        RunService.saveRun(run("failed"));
        assertEquals("completed", RunService.getRunById(user.getRunId()).getRunStatus());
    }

    @Test
    void aStepIsAddedOnceUpdatedByItsIdAndExpiredWithItsRunWhenInProgress() {
        // A message of type RUNSTEP attached to the first step; saving the step records the new
        // step's id on that message.
        Message stepMessage = new Message();
        stepMessage.setType(ChatMessageTypeEnum.RUNSTEP.getId());
        stepMessage.setRunId(user.getRunId());
        stepMessage.setSessionId(user.getSessionId());
        stepMessage.setContentTag("calling the tools");
        RunStep first = step(null, "in_progress");
        first.setMessage(stepMessage);
        // With runStepId null, the save inserts a step and returns it with its new id and message
        // id.
        first = RunService.saveRunStep(context, first);
        assertEquals(first.getRunStepId(), MessageService.getMessageById(first.getMessageId()).getRunStepId());
        // Saving with the existing id updates that step to completed instead of adding another.
        RunService.saveRunStep(context, step(first.getRunStepId(), "completed"));
        // A second step without a message stays in_progress, so expiry has one step to act on.
        RunStep second = RunService.saveRunStep(context, step(null, "in_progress"));

        RunService.expiredRunOrRunStep(context.getChatSessionId());
        Map<Long, RunStep> steps = RunService.getIdRunStepMap(Set.of(first.getRunStepId(), second.getRunStepId()));
        assertEquals("completed", steps.get(first.getRunStepId()).getStepStatus());
        assertEquals(first.getMessageId(), steps.get(first.getRunStepId()).getMessageId());
        assertEquals("expired", steps.get(second.getRunStepId()).getStepStatus());
        assertEquals("expired", RunService.getRunById(user.getRunId()).getRunStatus());
    }

    /**
     * Builds a tool_calls step under the user's run; a null runStepId asks for a new step.
     */
    private RunStep step(Long runStepId, String status) {
        RunStep step = new RunStep();
        step.setRunId(user.getRunId());
        step.setRunStepId(runStepId);
        step.setType("tool_calls");
        step.setStepStatus(status);
        return step;
    }
}
