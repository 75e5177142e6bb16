package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One Function1 serves several bodies. caseId selects the body and payload is its captured value,
 * cast to the type that case expects; a wrong pairing fails with ClassCastException.
 */
public final class CaseInvoker implements Function1 {
    public final Object payload;
    public final int caseId;

    public CaseInvoker(Object payload, int caseId) {
        this.caseId = caseId;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object o) {
        Object unit = Unit.INSTANCE;
        int payloadIndex = this.caseId;
        Object payload = this.payload;
        switch (payloadIndex) {
            case 0: {
                ArticleOpenParams articleOpenParams = (ArticleOpenParams) payload;
                LogEventBuilder $this$log = (LogEventBuilder)o;
                Intrinsics.o(articleOpenParams, "$articleOpenParams");
                Intrinsics.o($this$log, "$this$log");
                // Each field is added under its snake_case key, in this fixed order.
                $this$log.add(articleOpenParams.articleUid, "article_uid");
                $this$log.add(articleOpenParams.articleExternalId, "article_external_id");
                $this$log.add(articleOpenParams.articleName, "article_name");
                $this$log.add(articleOpenParams.articleSlug, "article_slug");
                $this$log.add(articleOpenParams.sectionSlug, "section_slug");
                $this$log.add(articleOpenParams.titleSlug, "title_slug");
                $this$log.add(articleOpenParams.titleUid, "title_uid");
                $this$log.add(articleOpenParams.publicationDate, "publication_date");
                $this$log.add(articleOpenParams.publicationSlug, "publication_slug");
                $this$log.add(articleOpenParams.publicationUid, "publication_uid");
                return unit;
            }
            case 1: {
                ConsentReport consentManagementReport = (ConsentReport) payload;
                UserConsentBuilder $this$addUserConsent = (UserConsentBuilder) o;
                Intrinsics.o(consentManagementReport, "$consentManagementReport");
                Intrinsics.o($this$addUserConsent, "$this$addUserConsent");
                String consentText = consentManagementReport.consentText;
                // Null or blank text is stored as null, never as an empty string.
                boolean hasText = !(consentText == null || TextUtil.isBlank(consentText));
                $this$addUserConsent.consentText = hasText ? consentText : null;
                Map<String, Boolean> primary = consentManagementReport.primaryConsents;
                // A null map is skipped. Its values must be non-null because they are unboxed.
                if (primary != null)
                    for (Map.Entry<String, Boolean> entry : primary.entrySet()) {
                        String key = entry.getKey();
                        boolean granted = entry.getValue();
                        Intrinsics.o(key, "key");
                        Boolean boxedGranted = granted;
                        $this$addUserConsent.primaryConsents.put(key, boxedGranted);
                    }
                Map<String, Boolean> secondary = consentManagementReport.secondaryConsents;
                if (secondary != null)
                    for (Map.Entry<String, Boolean> entry : secondary.entrySet()) {
                        String key = entry.getKey();
                        boolean granted = entry.getValue();
                        Intrinsics.o(key, "key");
                        Boolean boxedGranted = granted;
                        $this$addUserConsent.secondaryConsents.put(key, boxedGranted);
                    }
                ConsentsStatus consentsStatus = consentManagementReport.consentsStatus;
                // Without a status, categoryConsents is left as it was.
                if (consentsStatus != null) {
                    // Case 2 maps each category to its flag in consentsStatus.
                    CaseInvoker callback = new CaseInvoker(consentsStatus, 2);
                    Iterator iterator = ConsentCategory.getEntries().iterator();
                    while (iterator.hasNext()) {
                        ConsentCategory element = (ConsentCategory) iterator.next();
                        Object value = callback.invoke(element);
                        Boolean boolean_value = (Boolean) value;
                        HashMap<String, Boolean> hashMap = $this$addUserConsent.categoryConsents;
                        // an undecided category drops every category consent
                        if (boolean_value == null) {
                            hashMap.clear();
                            break;
                        }
                        hashMap.put(element.getId$prenlytics_release(), boolean_value);
                    }
                    return unit;
                }
                return unit;
            }
            case 2: {
                ConsentsStatus prenlyConsentsStatus = (ConsentsStatus) payload;
                ConsentCategory it = (ConsentCategory) o;
                Intrinsics.o(prenlyConsentsStatus, "$prenlyConsentsStatus");
                Intrinsics.o(it, "it");
                boolean granted;
                // Only the three listed categories are handled; any other throws
                // UnexpectedValueException.
                switch (it) {
                    case Functional:
                        granted = prenlyConsentsStatus.functional;
                        return granted;
                    case Analytical:
                        granted = prenlyConsentsStatus.analytical;
                        return granted;
                    case Marketing:
                        granted = prenlyConsentsStatus.marketing;
                        return granted;
                }
                throw new UnexpectedValueException(11, 0);
            }
            default: {
                // keeps the lines of a PEM certificate block, markers included
                BooleanHolder appendLine = (BooleanHolder) payload;
                String it = (String) o;
                Intrinsics.o(appendLine, "$appendLine");
                Intrinsics.o(it, "it");
                // The BEGIN line sets the flag, so it is kept along with the lines after it.
                if (Intrinsics.areEqual(it, "-----BEGIN CERTIFICATE-----")) {
                    appendLine.value = true;
                    return appendLine.value;
                } else if (Intrinsics.areEqual(it, "-----END CERTIFICATE-----")) {
                    appendLine.value = false;
                    return true;
                } else
                    return appendLine.value;
            }
        }
    }
}
