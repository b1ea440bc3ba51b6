package kd.bos.designer.ai.service;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * 字段创建策略
 */
@FunctionalInterface
public interface FieldCreator {
    /**
     * 根据构建上下文创建字段实例
     *
     * @param ctx 字段构建上下文
     * @return 构建完成的字段实例
     */
    Field create(FieldBuildContext ctx);
}
