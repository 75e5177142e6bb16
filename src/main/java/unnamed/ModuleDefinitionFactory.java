/*
 * Koin definition callback that builds an object for a scope and its parameters by delegating to
 * one of two generated factory functions of ApiKoinModule. The module and kind are fixed at
 * construction. Every call therefore goes to the same function with the same module.
 */
package unnamed;

import org.koin.core.parameter.ParametersHolder;
import org.koin.core.scope.Scope;
import org.koin.ksp.generated.ApiKoinModuleGense_synenia_prenlyapi_di_moduleKt;

public final class ModuleDefinitionFactory implements cl2 {
    public final int kind;
    public final ApiKoinModule module;

    public ModuleDefinitionFactory(ApiKoinModule module, int kind) {
        this.kind = kind;
        this.module = module;
    }

    @Override
    public final Object invoke(Object scope, Object parameters) {
        // Kind 0 selects function a and every other value selects b, so only two definitions can
        // be expressed.
        int i = this.kind;
        ApiKoinModule apiKoinModule = this.module;
        switch (i) {
            case 0:
                return ApiKoinModuleGense_synenia_prenlyapi_di_moduleKt.a(apiKoinModule, (Scope) scope, (ParametersHolder) parameters);
            default:
                return ApiKoinModuleGense_synenia_prenlyapi_di_moduleKt.b(apiKoinModule, (Scope) scope, (ParametersHolder) parameters);
        }
    }
}
