package crypto;

import com.google.errorprone.annotations.Immutable;

import java.security.GeneralSecurityException;

/** A general cryptographic transformation that acts on byte arrays */
@Immutable
public interface ByteTransform {
    /**
     * Implementations must stay immutable; failures are thrown as GeneralSecurityException.
     */
    byte[] processBytes(byte[] bytes, int niv) throws GeneralSecurityException;
}
