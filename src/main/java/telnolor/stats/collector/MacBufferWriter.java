/*
 * Feeds each piece of the canonical form straight into a Mac, turning it into bytes with the
 * platform default charset.
 */
package telnolor.stats.collector;

import javax.crypto.Mac;

final class MacBufferWriter implements DefaultElementSigner.BufferWriter {
    private Mac mac;
    private DefaultElementSigner signer;

    MacBufferWriter(DefaultElementSigner signer, Mac mac)
    {
        this.signer = signer;
        this.mac = mac;
    }

    public void write(CharSequence data)
    {
        mac.update(data.toString().getBytes());
    }
}
