/*
 * Walks the skill catalogue in one test. It covers published process lists, lookups by app, number
 * and id, a skill list saved through a host command and read back, and a prompt's model and output
 * variables. It boots the host itself, as there is no per-test setup.
 */
package kd.ai.gai.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.GaiHost;
import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.LLM;

class ProcessServiceTest {

    private static List<String> ids(List<Skill> skills) {
        return skills.stream().map(Skill::getId).collect(Collectors.toList());
    }

    @Test
    void catalogueListsLooksUpAndKeepsTheSkillList() {
        HostTestSupport.boot();
        List<String> published = ids(ProcessService.getProcessListData(true, List.of("606")));
        assertTrue(published.containsAll(List.of("16201", "16211", "16214")));
        // 16215 is left out of the published list while the other three are in it.
        assertFalse(published.contains("16215"));
        List<Skill> travel = ProcessService.getProcessListDataByAppid("travel", List.of("606"));
        Skill city = travel.stream().filter(s -> s.getId().equals("16201")).findFirst().get();
        assertEquals(1, city.getSuggestedAsks().size());
        List<String> names = travel.stream().map(Skill::getName).collect(Collectors.toList());
        // City guide comes before Read a link in the app's list.
        assertTrue(names.indexOf("City guide") < names.indexOf("Read a link"));
        assertEquals("Reads a bill image", ProcessService.getProcessByNumber("P_OCR").getServiceDesc());
        assertEquals("P_CITY", ProcessService.getProcessById(16201).getNumber());

        GaiHost.run("skills-save 16213 16201");
        List<Skill> back = SkillService.getList(null, null);
        // The list reads back in the order the command saved it, with 16213 first rather than
        // sorted by id.
        assertEquals(List.of("16213", "16201"), ids(back));
        // A saved process id reads back typed PROCESS, with its catalogue name.
        assertEquals(Skill.Type.PROCESS, back.get(1).getType());
        assertEquals("City guide", back.get(1).getName());

        Prompt prompt = PromptService.getById(603);
        assertEquals(LLM.AZURE_GPT_35, prompt.getLlm());
        assertEquals("city", prompt.getPromptOutVarList().get(1).getVar());
    }
}
