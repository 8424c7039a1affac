/*
 * Collects factories until createProviders turns them into providers, in registration order. All
 * three methods share one lock.
 */
package com.fensatec;

import java.util.ArrayList;
import java.util.List;

/**
 * The analysis providers of the modules. Each module's content provider adds a factory; the
 * application builds the providers from them in onCreate.
 */
public class FNAnalysis {
    public interface Factory {
        BaseAnalysisProvider create(FNContext context);
    }

    private final List<Factory> factories = new ArrayList<>();
    private final List<BaseAnalysisProvider> providers = new ArrayList<>();

    public synchronized void addAnalysisFactory(Factory factory) {
        factories.add(factory);
    }

    /**
     * Each call replaces the providers with those built from factories added since the previous
     * call, then drops those factories.
     */
    synchronized void createProviders(FNContext context) {
        providers.clear();
        for (Factory factory : factories) {
            providers.add(factory.create(context));
        }
        factories.clear();
    }

    public synchronized List<BaseAnalysisProvider> getProviders() {
        // A copy, so a caller's list is not changed by a later createProviders.
        return new ArrayList<>(providers);
    }
}
