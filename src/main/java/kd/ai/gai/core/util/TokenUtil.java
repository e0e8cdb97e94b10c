package kd.ai.gai.core.util;

import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingType;

public class TokenUtil {

    /**
     * cl100k_base, the tokenizer of the GPT-3.5 and GPT-4 models. Encoding is thread-safe.
     */
    public static final Encoding c100Tokenizer =
            Encodings.newDefaultEncodingRegistry().getEncoding(EncodingType.CL100K_BASE);
}
