/*
 * One Function1 whose behavior is chosen by caseId, with payload as captured data and the argument
 * as the receiver. Case 0 copies article fields into a log event builder. Case 1 copies a consent
 * report into a user-consent builder, and builds a case-2 invoker to look up each consent
 * category. Case 2 maps a ConsentCategory to its flag. The default case filters text lines through
 * a shared BooleanRef, so its calls must arrive in line order.
 */
package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class CaseInvoker implements Function1 {
    public final Object payload;
    public final int caseId;

    public CaseInvoker(Object payload, int caseId) {
        this.caseId = caseId;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object o) {
        // Cases 0 and 1 return Unit; case 2 and the default return a Boolean.
        Object unit = Unit.INSTANCE;
        int payloadIndex = this.caseId;
        Object payload = this.payload;
        switch (payloadIndex) {
            case 0: {
                ArticleOpenParams articleOpenParams = (ArticleOpenParams) payload;
                LogEventBuilder $this$log = (LogEventBuilder)o;
                Intrinsics.checkNotNullParameter(articleOpenParams, "$articleOpenParams");
                Intrinsics.checkNotNullParameter($this$log, "$this$log");
                // Each add takes the value first and the key name second.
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
                Intrinsics.checkNotNullParameter(consentManagementReport, "$consentManagementReport");
                Intrinsics.checkNotNullParameter($this$addUserConsent, "$this$addUserConsent");
                String consentText = consentManagementReport.consentText;
                // Null or blank text is stored as null; for example "   " becomes null while "ok"
                // is kept.
                boolean hasText = !(consentText == null || StringsKt.isBlank(consentText));
                $this$addUserConsent.consentText = hasText ? consentText : null;
                // A null map is skipped, so the builder's map keeps whatever it already held.
                Map<String, Boolean> primary = consentManagementReport.primaryConsents;
                if (primary != null)
                    for (Map.Entry<String, Boolean> entry : primary.entrySet()) {
                        String key = entry.getKey();
                        // Unboxing the entry value means a null Boolean in the report throws
                        // NullPointerException.
                        boolean granted = entry.getValue();
                        Intrinsics.checkNotNullParameter(key, "key");
                        Boolean boxedGranted = granted;
                        $this$addUserConsent.primaryConsents.put(key, boxedGranted);
                    }
                Map<String, Boolean> secondary = consentManagementReport.secondaryConsents;
                if (secondary != null)
                    for (Map.Entry<String, Boolean> entry : secondary.entrySet()) {
                        String key = entry.getKey();
                        boolean granted = entry.getValue();
                        Intrinsics.checkNotNullParameter(key, "key");
                        Boolean boxedGranted = granted;
                        $this$addUserConsent.secondaryConsents.put(key, boxedGranted);
                    }
                PrenlyConsents consentsStatus = consentManagementReport.consentsStatus;
                if (consentsStatus != null) {
                    // The case-2 invoker shares this consentsStatus, so each category below is
                    // answered from the same report.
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
                        // Categories are keyed by their id, in the order
                        // ConsentCategory.getEntries() yields them.
                        hashMap.put(element.getId(), boolean_value);
                    }
                    return unit;
                }
                return unit;
            }
            case 2: {
                PrenlyConsents prenlyConsentsStatus = (PrenlyConsents) payload;
                ConsentCategory it = (ConsentCategory) o;
                Intrinsics.checkNotNullParameter(prenlyConsentsStatus, "$prenlyConsentsStatus");
                Intrinsics.checkNotNullParameter(it, "it");
                boolean granted;
                // Only the three listed categories are handled; any other throws
                // NoWhenBranchMatchedException.
                switch (it) {
                    case Functional:
                        granted = prenlyConsentsStatus.functional;
                        // The primitive field is boxed to a Boolean on return.
                        return granted;
                    case Analytical:
                        granted = prenlyConsentsStatus.analytical;
                        return granted;
                    case Marketing:
                        granted = prenlyConsentsStatus.marketing;
                        return granted;
                }
                throw new NoWhenBranchMatchedException();
            }
            default: {
                // keeps the lines of a PEM certificate block, markers included
                Ref.BooleanRef appendLine = (Ref.BooleanRef) payload;
                String it = (String) o;
                Intrinsics.checkNotNullParameter(appendLine, "$appendLine");
                Intrinsics.checkNotNullParameter(it, "it");
                // Trace for the lines "x", BEGIN, "abc", END, "y": the results are false, true,
                // true, true, false. BEGIN sets the flag and is kept.
                if (Intrinsics.areEqual(it, "-----BEGIN CERTIFICATE-----")) {
                    appendLine.element = true;
                    return appendLine.element;
                } else if (Intrinsics.areEqual(it, "-----END CERTIFICATE-----")) {
                    // END clears the flag for later lines but still returns true, so the closing
                    // marker itself is kept.
                    appendLine.element = false;
                    return true;
                } else
                    return appendLine.element;
            }
        }
    }
}
