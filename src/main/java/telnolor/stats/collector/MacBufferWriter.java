package telnolor.stats.collector;

import javax.crypto.Mac;

/**
 * Pushes each written piece straight into the MAC as bytes in the platform default charset. The
 * signer reference is only stored.
 */
final class MacBufferWriter implements DefaultElementSigner.BufferWriter {
    private Mac mac;
    private DefaultElementSigner signer;

    MacBufferWriter(DefaultElementSigner defaultelementsigner, Mac mac1)
    {
        super();
        signer = defaultelementsigner;
        mac = mac1;
    }

    public final void write(CharSequence charsequence)
    {
        mac.update(charsequence.toString().getBytes());
    }
}
