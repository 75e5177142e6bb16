package unnamed;

import se.synenia.prenly.domain.model.TransferredFavorites;
import se.synenia.prenlyapi.api.model.TransferredFavoritesTO;

public final class TransferredFavoritesMapper implements dl2 {
    public static final TransferredFavoritesMapper INSTANCE = new TransferredFavoritesMapper();

    /**
     * Input must be a TransferredFavoritesTO; the title ids pass through to the domain object
     * unchanged.
     */
    @Override
    public final Object apply(Object obj) {
        TransferredFavoritesTO transferredFavoritesTO = (TransferredFavoritesTO) obj;
        ft0.o(transferredFavoritesTO, "response");
        return new TransferredFavorites(transferredFavoritesTO.getTitleIds());
    }
}
