/*
 * A single-method interface that supplies a DelegateSource to its caller.
 */
package unnamed;

public interface SourceProvider {
    DelegateSource getDelegate ();
}
