// Stand-in for the host platform: the start's commands for the trust jobs (sensitive words, PII settings, masking).
package host;

import java.util.Map;

import kd.ai.gai.core.domain.dto.TrustLayerContext;
import kd.ai.gai.core.service.trusty.PiiService;
import kd.ai.gai.core.service.trusty.SensitiveWordsService;
import kd.ai.gai.core.service.trusty.TrustLayerService;

public class TrustJobs {

    static void register(Map<String, GaiHost.Job> jobs) {
        // J13 the word stocks the check reads for the current org
        jobs.put("sensitive-words", a -> SensitiveWordsService.getSensitiveWords());
        // J14 the PII types masked for the current org
        jobs.put("pii-types", a -> PiiService.getDesensitizationPiiTypes());
        // J14 one masking session on a text: mask <text...> => masked text | de-masked text
        jobs.put("mask", a -> {
            TrustLayerService.startMasking();
            String masked = TrustLayerService.masking(String.join(" ", a));
            TrustLayerContext context = TrustLayerService.endMasking();
            return masked + " | " + TrustLayerService.deMasking(masked, context);
        });
    }
}
