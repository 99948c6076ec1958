package source;

/**
 * The source that a {@link app.filter.Factory} builds its acceptor for.
 */
public interface Source {
}
