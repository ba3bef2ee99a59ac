// Stand-in for AppMetrica (io.appmetrica.analytics core API): ProtobufConverter, model <-> proto.
package io.appmetrica.analytics.coreapi.internal.data;

public interface ProtobufConverter<M, P> {
    P fromModel(M value);

    M toModel(P value);
}
