/*
 * RxJava mapping step that turns a transferred-favourites response into the domain model by
 * carrying over its title ids. INSTANCE is a shared, stateless instance.
 */
package unnamed;

import io.reactivex.rxjava3.functions.Function;

import java.util.Objects;

import se.synenia.prenly.domain.model.TransferredFavorites;
import se.synenia.prenlyapi.api.model.TransferredFavoritesTO;

public final class TransferredFavoritesMapper implements Function<TransferredFavoritesTO, TransferredFavorites> {
    public static final TransferredFavoritesMapper INSTANCE = new TransferredFavoritesMapper();

    @Override
    public final TransferredFavorites apply(TransferredFavoritesTO transferredFavoritesTO) {
        // A null response fails at once with a NullPointerException whose message is "response".
        Objects.requireNonNull(transferredFavoritesTO, "response");
        return new TransferredFavorites(transferredFavoritesTO.getTitleIds());
    }
}
