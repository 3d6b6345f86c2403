package com.veldevel.ocp.service.common;

import com.veldevel.ocp.core.metadb.repo.common.SequenceEntity;
import com.veldevel.ocp.core.metadb.repo.common.SequenceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Named sequences kept in the metadata database; each read locks the sequence's row. Values are
 * taken and set in their own transaction, so a caller that rolls back does not give them back.
 */
@Service
public class SequenceService {

    @Autowired
    private SequenceRepository sequenceRepository;

    /**
     * Returns the sequence's next value and advances it by one; a new sequence starts at 1.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public long nextVal(String seqName) {
        // The row lock makes concurrent callers of an existing sequence wait, so they get distinct
        // values. A missing row is created here with next value 1.
        SequenceEntity sequence = sequenceRepository.findByNameForUpdate(seqName)
                .orElseGet(() -> new SequenceEntity(seqName, 1L));
        // E.g. a stored next value of 5 returns 5 and stores 6.
        long value = sequence.getNextVal();
        sequence.setNextVal(value + 1);
        sequenceRepository.save(sequence);
        return value;
    }

    /**
     * Sets the next value to {@code next} only if it still is {@code expect}.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void setNextVal(String seqName, long expect, long next) {
        // A compare-and-set under the row lock. A mismatch or a missing sequence changes nothing
        // and raises no error. There is no save call because the entity is managed in this
        // transaction, so the change is flushed on commit.
        sequenceRepository.findByNameForUpdate(seqName)
                .filter(sequence -> sequence.getNextVal() == expect)
                .ifPresent(sequence -> sequence.setNextVal(next));
    }
}
