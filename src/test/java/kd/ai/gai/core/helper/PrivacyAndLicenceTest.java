/*
 * Checks the privacy and licence gates, with a new user for each test. checkCurrUserPrivacy needs
 * the tenant agreement first and then the user's own policy, and fails with ai.gai.50003 and then
 * ai.gai.50004 while either is missing. code runs a call that must throw KDBizException and
 * returns its error code.
 */
package kd.ai.gai.core.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.privacy.PrivacyAgreementService;
import kd.ai.gai.core.privacy.model.PrivacyAgreeRecord;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;

class PrivacyAndLicenceTest {

    @BeforeEach
    void newTenantAndUser() {
        HostTestSupport.boot();
        HostTestSupport.newUser();
    }

    private static String code(Runnable r) {
        // assertThrows fails the test if the call returns normally, so every use of code also
        // asserts that the call was refused.
        return assertThrows(KDBizException.class, r::run).getErrorCode().getCode();
    }

    @Test
    void signedAgreementsAreRecordedAndTheNewestRecordCounts() {
        long user = RequestContext.get().getCurrUserId();
        assertEquals("ai.gai.50003", code(GptPrivacyHelper::checkCurrUserPrivacy));

        assertTrue(PrivacyAgreementService.signTenantPrivacyAgreement(RequestContext.get().getTenantId(), user, true));
        assertEquals("ai.gai.50004", code(GptPrivacyHelper::checkCurrUserPrivacy));
        assertTrue(PrivacyAgreementService.signUserPrivacyPolicy(user, true));
        // With both agreements signed, the check returns without throwing.
        GptPrivacyHelper.checkCurrUserPrivacy();

        List<PrivacyAgreeRecord> records = PrivacyAgreementService.getUserPolicyAgreeRecords(user);
        // One signing leaves one record, holding the user id and version 1.0.
        assertEquals(1, records.size());
        assertEquals(user, records.get(0).getUserId());
        assertEquals("1.0", records.get(0).getVersion());
        assertEquals(1, PrivacyAgreementService.getTenantPrivacyAgreeRecords().size());

        // Signing false afterwards makes the newest record a refusal, so the user check fails
        // again.
        PrivacyAgreementService.signUserPrivacyPolicy(user, false);
        assertEquals("ai.gai.50004", code(GptPrivacyHelper::checkCurrUserPrivacy));
    }

    @Test
    void licenceGateRefusesAfterPrivacyPasses() {
        assertEquals("ai.gai.50003", code(() -> GPTLicenseHelper.checkLic("gai_prompt", 11L)));

        HostTestSupport.signPrivacy();
        // Once privacy passes, the licence check fails with its own code, and id 0 gets a
        // different code from id 11.
        assertEquals("ai.gai.20007", code(() -> GPTLicenseHelper.checkLic("gai_prompt", 11L)));
        assertEquals("ai.gai.50007", code(() -> GPTLicenseHelper.checkLic("gai_prompt", 0L)));
        // None of the given business ids come back as usable.
        assertEquals(Set.of(), GPTLicenseHelper.getUseBizIds("gai_process", Set.of(1L, 2L)));
    }
}
