package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import com.veldevel.ocp.core.constant.obproxy.ObproxyParameterType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Metadata of one obproxy parameter as an rpm's obproxy_config.yaml gives it; rows are shared by
 * the versions whose association lists them.
 */
@Getter
@Setter
@Entity
@Table(name = "obproxy_parameter_meta")
public class ObproxyParameterMetaEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Not unique: a name can have several rows, one per distinct metadata, each shared by the
     * versions that list its id.
     */
    private String name;

    @Enumerated(EnumType.STRING)
    private ObproxyParameterType type;

    /**
     * Defaults to empty on a new row, but a row loaded from a null column holds null, and
     * valueSame tells the two apart.
     */
    @Column(length = 1024)
    private String allowedStringValues = "";

    private String defaultValue;

    private Boolean needRestart;

    @Column(length = 1024)
    private String description;

    /**
     * Whether the other row holds the same metadata, ids aside.
     */
    public boolean valueSame(ObproxyParameterMetaEntity other) {
        // Every field is compared null-safely and id is left out, so a row not yet saved can match
        // a stored one. other must not be null.
        return Objects.equals(name, other.name) && type == other.type
                && Objects.equals(allowedStringValues, other.allowedStringValues)
                && Objects.equals(defaultValue, other.defaultValue) && Objects.equals(needRestart, other.needRestart)
                && Objects.equals(description, other.description);
    }
}
